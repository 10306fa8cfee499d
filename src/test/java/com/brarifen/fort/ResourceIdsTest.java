package com.brarifen.fort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The hand-written R.java is the app's R: every resource the built apk holds under one of its
 * names must carry the id R.java gives that name (res/values/public.xml pins them).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void apkResourcesCarryTheIdsOfRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int held = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int inApk = res.getIdentifier(field.getName(), type.getSimpleName(), "com.brarifen.fort");
                if (inApk != 0) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), inApk);
                    held++;
                }
            }
        }
        assertTrue("the apk holds the app's resources", held > 100);
    }
}
