/*
 * Slices fixed-position fields out of a key string: a 32-character leading segment, two
 * 11-character identity segments, and, for keys of 68 or 74 characters, a card number, a
 * one-character result and a trailing tag. Each getter may first replace the key with the return
 * of getDecodeEkey, then applies substring using the position constants below. The
 * length-dependent getters return null for any other key length.
 */
package com.synotor.app.task;

public class Ekey {

    private final static int dev_key_pos = 0;
    private final static int dev_key_len = 32;
    //自己的identity
    private final static int user_identity_pos = 32;
    private final static int rec_phone_len = 11;
    /**
     * For a 68-character key the card occupies indexes 54–63, the result sits at 64 and the tag
     * runs from 65 to the end, 3 characters.
     */
    private final static int user_card_pos_68 = 54;
    private final static int key_res_pos_68 = 64;
    private final static int user_card_len_68 = 10;
    /**
     * For a 74-character key the card occupies indexes 54–69, the result sits at 70 and the tag
     * spans 71–73.
     */
    private final static int user_card_len_74 = 16;
    private final static int key_res_pos_74 = 70;
    private final static int unique_tag_68 = 65;
    private final static int unique_tag_74 = 71;

    /**
     * 43 is 32 + 11, so this segment starts right after the user identity segment.
     */
    private final static int res_identity_pos = 43;
    private final static int send_phone_len = 11;
    private final static int user_card_pos_74 = 54;
    private final static int key_res_len_68 = 1;
    private final static int key_res_len_74 = 1;

    /**
     * Both branches take indexes 0–31, and substring throws StringIndexOutOfBoundsException on a
     * string shorter than 32 characters.
     */
    public static String getDevKey(String key, boolean isAcknowledgement) {
        String aes = key;
        if (isAcknowledgement) {
            aes = getDecodeEkey(aes);
            return aes.substring(dev_key_pos, dev_key_pos + dev_key_len);
        }
        return aes.substring(dev_key_pos, dev_key_pos + dev_key_len);
    }

    /**
     * Returns indexes 32–42, for example "0123…" keys give the 11 characters starting at 32.
     */
    public static String getUserIdentity(String key, boolean isAcknowledgement) {
        String aes = key;
        if (isAcknowledgement) {
            aes = getDecodeEkey(aes);
            return aes.substring(user_identity_pos, user_identity_pos + rec_phone_len);
        }
        return aes.substring(user_identity_pos, user_identity_pos + rec_phone_len);
    }


    public static String getResIdentity(String key, boolean isAcknowledgement) {
        String aes = key;
        if (isAcknowledgement) {
            aes = getDecodeEkey(aes);
            return aes.substring(res_identity_pos, res_identity_pos + send_phone_len);
        }
        return aes.substring(res_identity_pos, res_identity_pos + send_phone_len);
    }

    // The layout is chosen by the length of the key as passed in, not the decoded one
    public static String getCardno(String key, boolean isAcknowledgement) {
        String aes = key;
        if (isAcknowledgement) {
            aes = getDecodeEkey(aes);
            if (key.length() == 68) {
                return aes.substring(user_card_pos_68, user_card_pos_68 + user_card_len_68);
            } else if (key.length() == 74) {
                return aes.substring(user_card_pos_74, user_card_pos_74 + user_card_len_74);
            }
        }
        if (key.length() == 68) {
            return aes.substring(user_card_pos_68, user_card_pos_68 + user_card_len_68);
        } else if (key.length() == 74) {
            return aes.substring(user_card_pos_74, user_card_pos_74 + user_card_len_74);
        }
        // Any key length other than 68 or 74 falls through both checks to null.
        return null;
    }

    /**
     * Returns the single character at 64 or 70, depending on the passed key's length.
     */
    public static String getRes(String key, boolean isAcknowledgement) {
        String aes = key;
        if (isAcknowledgement) {
            aes = getDecodeEkey(aes);
            if (key.length() == 68) {
                return aes.substring(key_res_pos_68, key_res_pos_68 + key_res_len_68);
            } else if (key.length() == 74) {
                return aes.substring(key_res_pos_74, key_res_pos_74 + key_res_len_74);
            }
        }
        if (key.length() == 68) {
            return aes.substring(key_res_pos_68, key_res_pos_68 + key_res_len_68);
        } else if (key.length() == 74) {
            return aes.substring(key_res_pos_74, key_res_pos_74 + key_res_len_74);
        }
        return null;
    }


    public static String getUniqueTag(String key, boolean isAcknowledgement) {
        String aes = key;
        if (isAcknowledgement) {
            aes = getDecodeEkey(aes);
            if (key.length() == 68) {
                // This branch ends at the passed key's length, while the branch below ends at the
                // length of aes; for a 68-character key both give characters 65, 66 and 67.
                return aes.substring(unique_tag_68, key.length());
            } else if (key.length() == 74) {
                return aes.substring(unique_tag_74, key.length());
            }
        }
        if (key.length() == 68) {
            return aes.substring(unique_tag_68, aes.length());
        } else if (key.length() == 74) {
            return aes.substring(unique_tag_74, aes.length());
        }
        return null;
    }

    public static String getDecodeEkey(String key) {
        return null;
    }

}
