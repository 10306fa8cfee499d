/*
 * Holds a title, description and enrollment URL read from JSON, and falls back to the shared EMPTY
 * instance when the input is null, empty or malformed. The string overload parses text into a
 * JSONObject and passes it to the object overload. The object overload reads the three required
 * keys. Any parse or lookup failure in either step returns EMPTY instead of throwing.
 */
package com.brarifen.fort.domain.helpers;

import com.brarifen.fort.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentInfo
{
	/**
	 * Shared fallback with three empty strings, returned by both converters on every failure path.
	 */
	public static final EnrollmentInfo EMPTY = new EnrollmentInfo("", "", "");

	private String _title;
	private String _description;
	private String _enrollUrl;

	private EnrollmentInfo(String title, String description, String enrollUrl)
	{
		_title = title;
		_description = description;
		_enrollUrl = enrollUrl;
	}

	public String getTitle() { return _title; }

	public String getDescription() { return _description; }

	public String getEnrollUrl() { return _enrollUrl; }

	public static class Converters
	{
		public static EnrollmentInfo fromJson(JSONObject json)
		{
			EnrollmentInfo result;

			try
			{
				// getString throws when a key is absent, so one missing key among title, desc and
				// enroll_url makes the whole result EMPTY.
				String title = json.getString("title");
				String description = json.getString("desc");
				String enrollUrl = json.getString("enroll_url");

				result = new EnrollmentInfo(title, description, enrollUrl);
			}
			catch(JSONException e)
			{
				Logger.d(EnrollmentInfo.class, "Error parsing Enrollment info JSON", e);
				result = EnrollmentInfo.EMPTY;
			}

			return result;
		}

		public static EnrollmentInfo fromJson(String json)
		{
			EnrollmentInfo result;

			// Null and empty text short-circuit to EMPTY without attempting a parse.
			if(json == null || json.isEmpty())
			{
				result = EMPTY;
			}
			else
			{
				try
				{
					result = fromJson(new JSONObject(json));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					result = EnrollmentInfo.EMPTY;
				}
			}

			return result;
		}
	}

	public static final String ENROLL_PROFILE_URL = "enroll_profile_url";
}
