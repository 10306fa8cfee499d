package com.brarifen.fort.domain.profile;

/**
 * Base types and fields for all payloads
 * @see com.brarifen.fort.domain.profile.Profile
 */
public interface Payload
{
    /**
     * Common header fields of every payload; getVersion returns an Integer, so implementations may
     * return null.
     */
    String getType(); // Payload Type
    String getDisplayName();
    String getIdentifier();
    String getUuId();
    String getDescription(); // Payload Description
    String getOrganization(); // Payload Organization
    Integer getVersion(); // Payload Version
}
