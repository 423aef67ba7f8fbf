package cst.equatorial.models;

import cst.equatorial.helpers.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The registration form's user; RegisterByEmailRequest sends it as the UserSummary.
 */
public class VRUser {

    private final String firstName, lastName, nickname;
    private final Date birthDate;

    public VRUser(String firstName, String lastName, String nickname, Date birthDate) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickname = nickname;
        this.birthDate = birthDate;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * The birth date in Constants.DATE_FORMAT, as the server takes DateOfBirth.
     */
    public String getFormatedDate() {
        return new SimpleDateFormat(Constants.DATE_FORMAT, Locale.US).format(birthDate);
    }
}
