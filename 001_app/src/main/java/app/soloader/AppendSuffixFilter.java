/*
 * Encrypts by turning the bytes into a string with SaveAgreementObserver, appending "||1", and
 * encoding that string back into bytes.
 */
package app.soloader;

public final class AppendSuffixFilter extends CryptoFilter {
    public AppendSuffixFilter(CryptoFilter cryptoFilter) {
        super(cryptoFilter);
    }

    @Override
    public final byte[] encrypt(byte[] bArr) {
        return SaveAgreementObserver.encode(SaveAgreementObserver.encodeToString(bArr) + "||1");
    }
}
