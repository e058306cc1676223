// Part of the stand-in for Android's media provider (the host, not app code). On the device,
// MediaStore.Images/Video.Thumbnails.getThumbnail ask the "media" provider for an "image/*" file
// of the kind's size (ContentResolver.loadThumbnail) and decode it with ImageDecoder. Robolectric's
// legacy graphics cannot decode an ImageDecoder source that is a file descriptor, so this shadow
// makes the same request to the provider (MediaStandIn) and decodes the answer with BitmapFactory.
// Tests that load thumbnails put it in their config: @Config(shadows = ShadowInternalThumbnails.class)
// or "shadows=media.ShadowInternalThumbnails" in robolectric.properties.
package media;

import java.io.IOException;
import java.io.InputStream;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.provider.MediaStore$InternalThumbnails", isInAndroidSdk = false)
public class ShadowInternalThumbnails {

	/** As on the device, the options are not used; null when the provider has no thumbnail. */
	@Implementation
	protected static Bitmap getThumbnail(ContentResolver cr, Uri uri, int kind, BitmapFactory.Options opts) {
		Size size = ReflectionHelpers.callStaticMethod(ContentResolver.class.getClassLoader(),
				"android.provider.MediaStore$ThumbnailConstants", "getKindSize", ClassParameter.from(int.class, kind));
		Bundle extras = new Bundle();
		extras.putParcelable(ContentResolver.EXTRA_SIZE, new Point(size.getWidth(), size.getHeight()));
		try (AssetFileDescriptor afd = cr.openTypedAssetFile(uri, "image/*", extras, null);
				InputStream in = afd.createInputStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

}
