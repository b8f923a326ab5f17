/*
 * Checks that the Glide instance built for the application decodes images with PREFER_ARGB_8888.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
    @Test
    public void glideTakesTheDecodeFormatOfTheModuleInTheManifest() throws Exception
    {
        // Glide reads its modules from the manifest; without ours it would prefer RGB_565.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // getDecodeFormat is not public, so it is made accessible before being invoked on the
        // app's Glide instance.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
