// Stand-in for the "Decoder" Base64 helper used by CryptoUtil: decodeBuffer hands on to
// java.util.Base64's MIME decoder (line breaks are skipped); bad input is an IOException.
package Decoder;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        if (text == null) {
            throw new IOException("no Base64 text");
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad Base64 text", e);
        }
    }
}
