/*
 * Runs the handler ﻛ in a loop while the value of ｋ.ﻛ(data, context) reports ﻐ() as true, and
 * returns the first result whose ｋ() is true. equals and hashCode compare and hash the same two
 * fields, ｋ and ﻛ. Each method also updates the static counters ﱡ and ﾒ, and their parity picks
 * branches in equals and hashCode.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

public final class fu extends fr {
    private static int ﱡ = 1;
    private static int ﾒ;
    private static char[] ﻐ = {'\ueadb', '\u1f55', '\u01e7', '\u0a73', '\u3c8d', '\u2159', '\u2be2', '\u76ee',
            '\u8376'};
    private static long ﾇ = -6260625898517826159L;
    private ed ｋ;
    private fr ﻛ;

    public fu(ed chain, fr handler) {
        this.ｋ = chain;
        ﻛ = handler;
    }

    // Runs the handler while the gate allows it, returning the first completed result
    @Override
    public final dr ｋ(dq data, co_2 context) {
        int i = 2 % 2;
        // The condition is checked again before each handler call, so the loop can run zero times
        // and fall through to an empty dr.
        while (ｋ.ﻛ(data, context).ﻐ()) {
            dr result = ﻛ.ｋ(data, context);
            // A result whose ﾇ() is true ends the loop; that result is dropped and new dr(null) is
            // returned, as when the loop runs out.
            if (result.ﾇ()) {
                break;
            }
            int i1 = ﾒ + 115;
            ﱡ = i1 % 128;
            int i2 = i1 % 2;
            // Only this case returns the handler's own result; otherwise the loop re-checks ｋ and
            // calls the handler again.
            if (result.ｋ()) {
                int i3 = ﱡ + 11;
                ﾒ = i3 % 128;
                int i4 = i3 % 2;
                return result;
            }
        }
        return new dr(null);
    }

    @Override
    public final String toString() {
        int i = 2 % 2;
        // Joins two strings built by ﾒ from the static character table around the two fields; the
        // expressions passed in are the offset, length and key arguments.
        String s = new StringBuilder()
                .append(ﾒ(TextUtils.getCapsMode("", 0, 0), 7 - (ViewConfiguration.getLongPressTimeout() >> 16),
                (char) (View.getDefaultSize(0, 0) + 60076)).intern()).append(ｋ)
                .append(ﾒ(TextUtils.getOffsetAfter("", 0) + 7,
                2 - (android.os.Process.getThreadPriority(0) + 20 >> 6),
                (char) (TextUtils.lastIndexOf("", '0', 0, 0) + 30408)).intern()).append(ﻛ).toString();
        int i1 = ﱡ + 119;
        ﾒ = i1 % 128;
        int i2 = i1 % 2;
        return s;
    }

    /**
     * After the identity check, the classes must match exactly; then ｋ and ﻛ are each compared
     * with null-safe equals, so a null field equals only another null field.
     */
    @Override
    public final boolean equals(Object o) {
        int i = 2 % 2;
        int i1 = ﱡ;
        int i2 = i1 + 3;
        ﾒ = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 81 / 0;
            if (this == o) {
                return true;
            }
        } else if (this == o) {
            return true;
        }
        if (o != null) {
            i1 += 21;
            ﾒ = i1 % 128;
            if (i1 % 2 != 0) {
                Class thisClass = getClass();
                Class otherClass = o.getClass();
                int i3 = 3 / 0;
                if (thisClass != otherClass) {
                    return false;
                }
            } else if (getClass() != o.getClass()) {
                return false;
            }
            fu that = (fu) o;
            ed chain = this.ｋ;
            if (chain != null ? !chain.equals(that.ｋ) : that.ｋ != null) {
                return false;
            }
            fr handler = ﻛ;
            fr otherHandler = that.ﻛ;
            if (handler != null) {
                return handler.equals(otherHandler);
            }
            if (otherHandler == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the usual 31 * hash(ｋ) + hash(ﻛ) form with 0 for a null field, matching the fields
     * equals compares; for example, hashes 2 and 5 give 67.
     */
    @Override
    public final int hashCode() {
        int i = 2 % 2;
        int i1 = ﾒ;
        int i2 = i1 + 89;
        ﱡ = i2 % 128;
        int i3 = i2 % 2;
        int i4 = 0;
        int hashCode;
        l1: {
            if (i3 == 0) {
                ed chain = this.ｋ;
                int i5 = 49 / 0;
                if (chain != null) {
                    hashCode = this.ｋ.hashCode();
                    break l1;
                }
            } else if (this.ｋ != null) {
                hashCode = this.ｋ.hashCode();
                break l1;
            }
            i1 += 73;
            ﱡ = i1 % 128;
            int i5 = i1 % 2;
            hashCode = 0;
        }
        int i5 = hashCode * 31;
        fr handler = ﻛ;
        int i6 = i5 + (handler != null ? handler.hashCode() : i4);
        int i7 = ﱡ + 111;
        ﾒ = i7 % 128;
        int i8 = i7 % 2;
        return i6;
    }

    // Decodes an obfuscated string from the character table
    private static String ﾒ(int offset, int length, char key) {
        // Each output char i is table[offset + i] XORed with i * ﾇ and with key. offset + length
        // must stay within the nine-entry table. The loop index is the shared static b.ｋ, so the
        // lock on b.ﻛ keeps concurrent calls from interleaving on it.
        String s;
        synchronized (b.ﻛ) {
            char[] cs = new char[length];
            b.ｋ = 0;
            while (b.ｋ < length) {
                // Multiplying by the long ﾇ makes the XOR run in 64 bits; the casts then keep only
                // the low 16 bits as the char.
                cs[b.ｋ] = (char) (int) (ﻐ[b.ｋ + offset] ^ b.ｋ * ﾇ ^ key);
                b.ｋ++;
            }
            s = new String(cs);
        }
        return s;
    }
}
