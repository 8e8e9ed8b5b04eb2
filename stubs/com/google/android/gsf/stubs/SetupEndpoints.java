// Stand-in for the account servers' account-creation endpoints (/setup/*, JSON), part of
// AccountServer, answering from its account table.
package com.google.android.gsf.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rules. A username is a bare name or an address at gmail.com or googlemail.com; the name must be
 * 6 to 30 of a-z, 0-9 and '.', not digits only, with no '.' first, last or doubled, and not
 * taken. A taken name comes with up to three free names built from the real name or the name
 * itself. A password needs 8 characters, must not contain the user's names, and needs a
 * strength of 2: a point per kind of character in it (lower case, upper case, digits, others),
 * plus one for 12 characters or more. Real names may hold letters, spaces, '-', '\'' and '.'.
 * A device (androidId) creates once freely; each later create request needs the answer to the
 * captcha it was handed. A create request for the name of a deleted account, with its password,
 * restores that account. A new account keeps the security question, answer and secondary email.
 */
class SetupEndpoints {
    static final String NEW_ACCOUNT_SERVICES="mail,cl";

    private final AccountServer mServer;
    /** Create requests so far, by androidId. */
    private final Map<String, Integer> mCreates=new HashMap<>();

    SetupEndpoints(AccountServer server) {
        mServer=server;
    }

    /** Null for an unknown endpoint. */
    JSONObject handle(String endpoint, JSONObject req) throws JSONException, IOException {
        switch (endpoint) {
            case "checkavail": return checkAvail(req);
            case "ratepw": return ratePassword(req);
            case "create": return create(req);
            case "checkname": return status(nameStatus(req));
            case "createprofile": return createProfile(req);
            default: return null;
        }
    }

    private JSONObject checkAvail(JSONObject req) throws JSONException {
        String username=req.optString("username");
        String problem=usernameProblem(username);
        if (problem == null) return status("SUCCESS");
        JSONObject res=status("USERNAME_UNAVAILABLE").put("detail", problem);
        if (problem.equals("ADDRESS_NOT_AVAILABLE")) {
            res.put("suggestions", new JSONArray(suggestions(localPart(username), req)));
        }
        return res;
    }

    /** "detail" is set only for a password that is refused. */
    private JSONObject ratePassword(JSONObject req) throws JSONException {
        String password=req.optString("password");
        JSONObject res=status("SUCCESS").put("strength", Integer.toString(strength(password)));
        String problem=passwordProblem(password, req);
        return problem == null ? res : res.put("detail", problem);
    }

    private JSONObject create(JSONObject req) throws JSONException, IOException {
        Map<String, String> answer=new HashMap<>();
        answer.put("logintoken", req.optString("captchaToken"));
        answer.put("logincaptcha", req.optString("captchaAnswer"));
        if (mCreates.merge(req.optString("androidId"), 1, Integer::sum) > 1
                && !mServer.captchaSolved(answer)) {
            String token=mServer.captcha(new HashMap<>()).get("CaptchaToken");
            return status("CAPTCHA").put("captchaToken", token).put("captchaMime", "image/png")
                    .put("captchaData", Base64.getEncoder().encodeToString(
                            AccountServer.captchaPng(mServer.captchaAnswer(token))));
        }
        String username=req.optString("username");
        String email=email(username);
        AccountServer.Account old=mServer.mAccounts.get(AccountServer.key(email));
        if (old != null && old.deleted && old.password.equals(req.optString("password"))) {
            old.deleted=false;
            return status("SUCCESS").put("services", old.services);
        }
        String problem=usernameProblem(username);
        if (problem != null) return status("USERNAME_UNAVAILABLE").put("detail", problem);
        problem=passwordProblem(req.optString("password"), req);
        if (problem != null) return status("BAD_PASSWORD").put("detail", problem);
        mServer.addAccount(email, req.optString("password"), NEW_ACCOUNT_SERVICES);
        AccountServer.Account account=mServer.mAccounts.get(AccountServer.key(email));
        account.firstName=req.optString("firstName");
        account.lastName=req.optString("lastName");
        account.securityQuestion=req.optString("securityQuestion");
        account.securityAnswer=req.optString("securityAnswer");
        account.secondaryEmail=req.optString("secondaryEmail");
        return status("SUCCESS").put("services", account.services);
    }

    /** The LSID names the account; the profile adds the social service to it. */
    private JSONObject createProfile(JSONObject req) throws JSONException {
        AccountServer.Account account=mServer.mTokens.get(req.optString("LSID"));
        if (account == null) return status("BAD_AUTHENTICATION");
        String status=nameStatus(req);
        if (!status.equals("SUCCESS")) return status(status);
        account.firstName=req.optString("firstName");
        account.lastName=req.optString("lastName");
        if (!account.hasService("googleme")) {
            account.services=account.services.isEmpty() ? "googleme" : account.services + ",googleme";
        }
        return status("SUCCESS").put("services", account.services);
    }

    private static String nameStatus(JSONObject req) {
        String first=req.optString("firstName").trim();
        String last=req.optString("lastName").trim();
        if (first.isEmpty() || last.isEmpty()) return "BAD_REQUEST";
        return (first + last).matches("[\\p{L} .'-]+") ? "SUCCESS" : "GPLUS_INVALID_CHAR";
    }

    /** A BackendStub.Detail name, or null for a free, well-formed name. */
    private String usernameProblem(String username) {
        if (username.isEmpty()) return "EMPTY";
        String[] parts=username.toLowerCase(Locale.ROOT).split("@", -1);
        if (parts.length > 2) return "TOO_MANY_AT_SIGNS";
        if (parts.length == 2 && !parts[1].equals("gmail.com") && !parts[1].equals("googlemail.com")) {
            return "NOT_GMAIL_DOMAIN";
        }
        String name=parts[0];
        if (name.length() < 6) return "TOO_SMALL";
        if (name.length() > 30) return "TOO_BIG";
        if (!name.matches("[a-z0-9.]+")) return "ILLEGAL_CHARS";
        if (name.matches("[0-9.]+")) return "NUMBERS_ONLY";
        if (name.startsWith(".")) return "SEPARATOR_FIRST";
        if (name.endsWith(".")) return "SEPARATOR_LAST";
        if (name.contains("..")) return "CONSECUTIVE_SEPARATORS";
        if (mServer.mAccounts.containsKey(name + "@gmail.com")
                || mServer.mAccounts.containsKey(name + "@googlemail.com")) {
            return "ADDRESS_NOT_AVAILABLE";
        }
        return null;
    }

    private List<String> suggestions(String name, JSONObject req) {
        String first=letters(req.optString("firstName"));
        String last=letters(req.optString("lastName"));
        List<String> candidates=new ArrayList<>(List.of(first + "." + last, first + last,
                last + "." + first));
        for (int i=1; i < 100; i++) candidates.add(name + i);
        List<String> free=new ArrayList<>();
        for (String candidate : candidates) {
            if (free.size() < 3 && !free.contains(candidate) && usernameProblem(candidate) == null) {
                free.add(candidate);
            }
        }
        return free;
    }

    private static String passwordProblem(String password, JSONObject req) {
        if (password.length() < 8) return "TOO_SMALL";
        String lower=password.toLowerCase(Locale.ROOT);
        for (String name : new String[] {localPart(req.optString("username")),
                letters(req.optString("firstName")), letters(req.optString("lastName"))}) {
            if (name.length() >= 3 && lower.contains(name)) return "CONTAINS_NAME";
        }
        return strength(password) < 2 ? "TOO_SIMPLE" : null;
    }

    private static int strength(String password) {
        int kinds=0;
        for (String kind : new String[] {".*[a-z].*", ".*[A-Z].*", ".*[0-9].*", ".*[^a-zA-Z0-9].*"}) {
            if (password.matches(kind)) kinds++;
        }
        return kinds + (password.length() >= 12 ? 1 : 0);
    }

    /** The address a typed name stands for: at gmail.com when it names no domain. */
    static String email(String username) {
        String domain=username.contains("@") ? username.substring(username.indexOf('@') + 1) : "gmail.com";
        return localPart(username) + "@" + domain.toLowerCase(Locale.ROOT);
    }

    private static String localPart(String username) {
        int at=username.indexOf('@');
        return (at < 0 ? username : username.substring(0, at)).toLowerCase(Locale.ROOT);
    }

    private static String letters(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }
}
