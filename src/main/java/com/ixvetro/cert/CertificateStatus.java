package com.ixvetro.cert;

import java.io.Serializable;
import java.util.Date;

/**
 * Container class for information pertaining to whether a certificate is
 * trustable or not.
 */
public class CertificateStatus implements Serializable {

    /**
     * Specifies that the status of the certificate is unknown (could mean that
     * all the needed info couldn't be collected).
     */
    public static final int UNKNOWN = 0;

    /**
     * Specifies that the certificate is trustable.
     */
    public static final int VALID = 1;

    /**
     * Specifies that the status of the certificate is invalid for some reason
     * (not within validity date range, is revoked, chain is broken, etc.).
     */
    public static final int INVALID = 2;

    /**
     * Specifies that the certificate has been revoked.
     */
    public static final int REVOKED = 3;

    /**
     * Specifies that the status of the certificate is expired.
     */
    public static final int EXPIRED = 4;

    /**
     * Specifies that the certificate is on hold but may be revoked.
     */
    public static final int ON_HOLD = 5;

    /**
     * The serial version UID needed by Java to identify and uniquely
     * distinguish this version of this object from others when sending
     * serialized data types or if previous versions were saved on disk.
     */
    private static final long serialVersionUID = -3527928480688636239L;

    /** String representations of the status code values. */
    protected static final String statusCodeStrs[] = new String[] {
      "UNKNOWN", "VALID", "INVALID", "REVOKED", "EXPIRED", "ON_HOLD"
        };

    /** Integer code representing the status of the certificate. */
    protected int statusCode;

    /** String reason indicating why the certificate is a certain status. */
    protected String reason;

    /** The date that this certificate was revoked. */
    protected Date revocationDate;

    /**
     * Default constructor.
     */
    public CertificateStatus() {
        // Same as the UNKNOWN code 0.
        statusCode = UNKNOWN;
    }

    /**
     * Constructor to build a certificate status with a particular status code.
     * 
     * @param statusCode The status code of the certificate's status
     */
    public CertificateStatus(int statusCode) {
        // No range check. An unlisted code is kept but displays as UNKNOWN.
        this.statusCode = statusCode;
    }

    /**
     * Constructor to create the certificate status object with a status code
     * and the reason this certificate has that status.
     * 
     * @param statusCode The status of this certificate
     * @param reason the reason why this certificate is in the current status
     */
    public CertificateStatus(int statusCode, String reason) {
        this(statusCode);
        // reason may be null. toString then leaves it out.
        this.reason = reason;
    }

    /**
     * Returns the reason this certificate is invalid/not valid/etc. according
     * to the error code in the status.
     * 
     * @return String describing why this certificate is has its current status
     */
    public String getReason() {
        return reason;
    }

    /**
     * Returns the revocation date of this certificate.
     * 
     * @return the revocation date, or null if none was set
     */
    public Date getRevocationDate() {
        return revocationDate;
    }

    /**
     * Returns the status code of this certificate.
     * 
     * @return The status code of this certificate status object
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Gives the string representing the status code of this certificate status
     * object (e.g., "REVOKED", "VALID", etc.).
     * 
     * @return Human-readable string representing status of certificate
     */
    public String getStatusCodeString() {
        // Out-of-range codes map to UNKNOWN, e.g. 9 or -1 gives "UNKNOWN".
        return ((statusCode >= 0) && (statusCode < statusCodeStrs.length)) ?
                statusCodeStrs[statusCode] : statusCodeStrs[UNKNOWN];
    }

    /**
     * Sets the reason for this particular status code's occurrence.
     * 
     * @param reason human-readable string describing why this status occurred
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Sets the revocation date of this certificate.
     * 
     * @param date the revocation date
     */
    public void setRevocationDate(Date date) {
        this.revocationDate = date;
    }

    /**
     * Sets the status code for this certificate's status.
     * 
     * @param code integer code for the certificate status
     */
    public void setStatusCode(int code) {
        // Any int is stored as given. getStatusCodeString maps unlisted codes to UNKNOWN.
        statusCode = code;
    }

    /**
     * Sets the status code based on a string passed to it. If the string is
     * unrecognized, the status will default to UNKNOWN.
     * 
     * @param code String version of the the human-readable status
     */
    public void setStatusCode(String code) {
        int i;
        // Exact, case-sensitive match. The array index equals the code because statusCodeStrs
        // follows the constants 0..5. For example, "ON_HOLD" gives 5 and "on_hold" gives UNKNOWN.
        // A null code throws NullPointerException.
        for (i = 0; i < statusCodeStrs.length && !code.equals(statusCodeStrs[i]); 
            ++i) {
        }

        statusCode = (i >= statusCodeStrs.length) ? UNKNOWN : i;
    }

    /**
     * A string representation of the certificate status.
     * 
     * @return String describing the status of the certificate
     */
    public String toString() {
        String str = ""+getStatusCodeString();
        // An empty reason is omitted just like a null one.
        if (reason != null && reason.length() > 0) {
            str += ", reason = "+reason;
        }
        if (revocationDate != null) {
            // Uses Date.toString, so the text follows the default time zone.
            str += ", revocationDate = "+revocationDate;
        }
        return str;
    }
}
