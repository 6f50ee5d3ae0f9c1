// Stand-in for android.support.media.ExifInterface (support library exifinterface, not served in
// 25.3.1): the framework's android.media.ExifInterface under the support name; its TAG_ and
// ORIENTATION_ constants and its reading and writing come from the framework class.
package android.support.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike the support class, this extends the framework ExifInterface.
 */
public class ExifInterface extends android.media.ExifInterface {

    public ExifInterface(String filename) throws IOException {
        super(filename);
    }

    public ExifInterface(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
