// Stand-in for the "Decoder" Base64 helper used by CryptoUtil: encode hands on to java.util.Base64.
package Decoder;

import java.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
