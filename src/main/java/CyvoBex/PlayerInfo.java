/*
 * Two static strings that any class can read or set; both start empty.
 */
package CyvoBex;

/**
 * The player's nickname and phone number, as last entered in the score form.
 */
class PlayerInfo {
    static String nickname = "";
    static String phoneNumber = "";
}
