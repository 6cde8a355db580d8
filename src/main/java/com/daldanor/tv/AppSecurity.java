package com.daldanor.tv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * Token sent with every request to the content and licence services: the hex SHA-256 of the
 * installed app's first signing certificate, so a rebuilt or re-signed app gets another token.
 */
public class AppSecurity {

    public static String getSecuredToken(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) return "";
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // Without a readable signature the token is empty, and the services refuse it.
            return "";
        }
    }
}
