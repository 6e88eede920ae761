package de.quavaro.utils.crypto;

import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * BCStyle that splits a name only at a comma followed by an attribute type and "=", so that a
 * value may hold a plain comma, as in "O=A, B". The RDNs keep the order written.
 */
public class DFNStyle extends BCStyle {

    public static final X500NameStyle INSTANCE = new DFNStyle();

    private static final Pattern NEXT_ATTRIBUTE = Pattern.compile("\\s*([A-Za-z][A-Za-z0-9-]*|\\d+(\\.\\d+)+)\\s*=");

    protected DFNStyle() {
    }

    @Override
    public RDN[] fromString(String dirName) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < dirName.length(); i++) {
            char c = dirName.charAt(i);
            if (c == '\\' && i + 1 < dirName.length()) {
                escaped.append(c).append(dirName.charAt(++i));
            } else if (c == ',' && !NEXT_ATTRIBUTE.matcher(dirName).region(i + 1, dirName.length()).lookingAt()) {
                escaped.append("\\,");
            } else {
                escaped.append(c);
            }
        }
        return super.fromString(escaped.toString());
    }
}
