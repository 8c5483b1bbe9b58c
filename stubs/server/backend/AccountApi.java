/*
 * Part of the small replacement of the app's HTTP/JSON backend, written for this project (the real
 * backend can't be had): sign-in (password, SMS code, QQ/Weibo), family registration and editing,
 * members and their invitations, the account page (e-mail, mobile, password, social bindings).
 * Passwords come encrypted with the app's public key and this replacement holds no private key:
 * any well-formed one is accepted.
 */
package backend;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Records.*;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the account paths on b. Each handler reads fields with r.s and r.file, throws Fail
 * with a numeric code at the first check that fails, and otherwise changes b's in-memory users,
 * families, bindings, invites and codes, returning a value or b.login(u, ...). A password is only
 * tested for its form and is never stored; /user/pwd/modify just sets hasPwd. SMS codes,
 * invitations and e-mail links are only added as text to b.outbox, and codes are also printed to
 * standard output. A sign-in by SMS is refused after five wrong codes until /account/mobile/send
 * issues a new code.
 */
class AccountApi {

    static void register(Backend b) {
        b.on("/user/login", r -> {
            User u = b.findByLogin(r.s("loginId"));
            checkPassword(u, r.s("password"));
            return b.login(u, false);
        });
        b.on("/user/login/mobile", r -> {
            User u = b.findByLogin(r.s("mobile"));
            if (u == null || !r.s("mobile").equals(u.mobile)) {
                throw new Fail(1001);
            }
            if (u.wrongCodes >= 5) {
                throw new Fail(1014);
            }
            if (!r.s("code").equals(b.codes.get(u.mobile))) {
                u.wrongCodes++;
                throw new Fail(1018);
            }
            if (u.locked) {
                throw new Fail(1004);
            }
            b.codes.remove(u.mobile);
            return b.login(u, true);
        });
        b.on("/family/create/*", r -> {
            String loginId = r.s("loginId");
            if (loginId.isEmpty() || !Backend.wellFormedPassword(r.s("password"))) {
                throw new Fail(1000);
            }
            if (b.findByLogin(loginId) != null) {
                throw new Fail(1006);
            }
            User u = register(b, r);
            b.setLogin(u, loginId);
            u.hasPwd = true;
            return b.login(u, false);
        });
        b.on("/auth/register/*", r -> {
            if (r.s("openId").isEmpty()) {
                throw new Fail(1000);
            }
            if (binding(b, r.s("authType"), r.s("openId")) != null) {
                throw new Fail(1010);
            }
            User u = register(b, r);
            bind(b, u, r);
            return b.login(u, false);
        });
        b.on("/family/check", r -> {
            if (b.familyNamed(r.s("familyName")) != null) {
                throw new Fail(1101);
            }
            return true;
        });
        b.on("/family/modify", r -> {
            Family f = r.myFamily();
            String name = r.s("familyName");
            Family same = b.familyNamed(name);
            if (same != null && same != f) {
                throw new Fail(1101);
            }
            if (!name.isEmpty()) {
                f.name = name;
            }
            if (Backend.time(r.s("marriedDate")) != null) {
                f.marriedDate = Backend.time(r.s("marriedDate"));
            }
            if (r.file("picture") != null) {
                f.picture = b.store(r.file("picture"));
            }
            return b.json(f);
        });
        b.on("/family/detail", r -> {
            User me = r.me();
            String id = r.s("queryFamilyId");
            Family f = b.families.get(id.isEmpty() ? me.familyId : id);
            if (f == null) {
                throw new Fail(404);
            }
            List<JSONObject> children = new ArrayList<>();
            for (User u : b.users.values()) {
                if (u.familyId.equals(f.id) && ("Son".equals(u.familyRole) || "Daughter".equals(u.familyRole))) {
                    children.add(b.json(u));
                }
            }
            return put(b.json(f), "childList", Backend.array(children));
        });
        b.on("/family/search", r -> {
            User me = r.me();
            String text = r.s("name").toLowerCase();
            List<JSONObject> found = new ArrayList<>();
            for (Family f : b.families.values()) {
                if (!text.isEmpty() && f.name.toLowerCase().contains(text) && !f.id.equals(me.familyId)) {
                    found.add(b.json(f));
                }
            }
            return Backend.array(found);
        });
        b.on("/user/detail", r -> {
            r.me();
            User u = b.users.get(r.s("id"));
            if (u == null) {
                throw new Fail(404);
            }
            return b.json(u);
        });
        b.on("/user/modify", r -> {
            User me = r.me();
            User u = r.s("id").isEmpty() ? me : b.users.get(r.s("id"));
            if (u == null || !u.familyId.equals(me.familyId)) {
                throw new Fail(403);
            }
            String email = r.s("email");
            if (!email.isEmpty()) {
                if (!Backend.isEmail(email)) {
                    throw new Fail(1014);
                }
                User other = b.findByLogin(email);
                if (other != null && other != u) {
                    throw new Fail(1012);
                }
                u.email = email;
                u.emailStatus = "2";
                b.outbox.add(email + ": 请点击邮件中的链接验证您的邮箱。");
            }
            if (!r.s("name").isEmpty()) {
                u.name = r.s("name");
            }
            if (!r.s("nickName").isEmpty()) {
                u.nickName = r.s("nickName");
            }
            if (Backend.time(r.s("birthday")) != null) {
                u.birthday = Backend.time(r.s("birthday"));
            }
            if (!r.s("mobile").isEmpty()) {
                u.mobile = r.s("mobile");
            }
            if (!r.s("role").isEmpty()) {
                u.familyRole = r.s("role");
            }
            if (r.file("picture") != null) {
                u.picture = b.store(r.file("picture"));
            }
            return b.json(u);
        });
        b.on("/user/pwd/modify", r -> {
            User u = r.me();
            String old = r.s("oldPwd");
            boolean byCode = b.sessions.get(r.s("token")).byCode;
            if (u.hasPwd && !byCode && !Backend.wellFormedPassword(old)) {
                throw new Fail(1002);
            }
            if (!Backend.wellFormedPassword(r.s("newPwd"))) {
                throw new Fail(1000);
            }
            u.hasPwd = true;
            return true;
        });
        b.on("/user/pwd/forgot", r -> {
            User u = b.findByLogin(r.s("loginId"));
            if (u == null) {
                throw new Fail(1001);
            }
            b.outbox.add(r.s("loginId") + ": 请点击邮件中的链接重新设置密码。");
            return true;
        });
        b.on("/user/member/invite", r -> {
            User me = r.me();
            String address = r.s("inviteId");
            if (!address.isEmpty()) {
                checkAddress(b, me, address);
            }
            User u = b.newUser(me.familyId, r.s("familyRole"), r.s("userName"), Backend.time(r.s("birthday")),
                    b.store(r.file("userPicture")));
            if (address.isEmpty()) {
                return "";
            }
            u.status = "W";
            Invite i = new Invite();
            i.id = b.newId("i");
            i.familyId = me.familyId;
            i.inviteUserId = u.id;
            b.invites.add(i);
            return sendInvite(b, me, i, address, r.s("inviteMsg"));
        });
        b.on("/user/member/invite/detail", r -> {
            r.me();
            Invite i = memberInvite(b, r.s("userId"));
            if (i == null) {
                throw new Fail(404);
            }
            return put(put(put(put(put(new JSONObject(), "id", i.id), "inviteUserId", i.inviteUserId), "email", i.email),
                    "mobile", i.mobile), "message", i.message);
        });
        b.on("/user/member/invite/resend", r -> {
            User me = r.me();
            User u = b.users.get(r.s("invUserId"));
            if (u == null || !u.familyId.equals(me.familyId)) {
                throw new Fail(404);
            }
            String address = r.s("inviteId");
            Invite i = memberInvite(b, u.id);
            if (address.isEmpty() && i != null) {
                address = i.email != null ? i.email : i.mobile;
            }
            if (address == null || !Backend.isEmail(address) && !Backend.isMobile(address)) {
                throw new Fail(1301);
            }
            if (i == null) {
                i = new Invite();
                i.id = b.newId("i");
                i.familyId = me.familyId;
                i.inviteUserId = u.id;
                b.invites.add(i);
            }
            String msg = r.s("inviteMsg").isEmpty() ? String.valueOf(i.message) : r.s("inviteMsg");
            return sendInvite(b, me, i, address, msg);
        });
        b.on("/user/member/del", r -> {
            User me = r.me();
            User u = b.users.get(r.s("id"));
            if (u == null || !u.familyId.equals(me.familyId)) {
                throw new Fail(404);
            }
            if (u == me) {
                throw new Fail(403);
            }
            b.users.remove(u.id);
            b.sessions.values().removeIf(s -> s.userId.equals(u.id));
            b.invites.removeIf(i -> u.id.equals(i.inviteUserId));
            b.bindings.removeIf(x -> x.userId.equals(u.id));
            return true;
        });
        b.on("/user/familymember/list", r -> {
            User me = r.me();
            List<JSONObject> list = new ArrayList<>();
            for (User u : b.users.values()) {
                if (u.familyId.equals(me.familyId)) {
                    list.add(b.json(u));
                }
            }
            return Backend.array(list);
        });
        b.on("/account/detail", r -> {
            User u = r.me();
            List<JSONObject> list = new ArrayList<>();
            for (Binding x : b.bindings) {
                if (x.userId.equals(u.id)) {
                    list.add(b.json(x));
                }
            }
            return put(put(new JSONObject(), "user", b.json(u)), "userAuthList", Backend.array(list));
        });
        b.on("/account/email/unbind", r -> {
            User u = r.me();
            u.email = null;
            u.emailStatus = "1";
            return true;
        });
        b.on("/account/mobile/unbind", r -> {
            r.me().mobile = null;
            return true;
        });
        Map<String, List<Long>> sent = new HashMap<>();
        b.on("/account/mobile/send", r -> {
            String mobile = r.s("mobile");
            if (!Backend.isMobile(mobile)) {
                throw new Fail(1000);
            }
            // 1014: five codes to one number within an hour are the most
            List<Long> times = sent.computeIfAbsent(mobile, k -> new ArrayList<>());
            times.removeIf(t -> t < System.currentTimeMillis() - 3600000L);
            if (times.size() >= 5) {
                throw new Fail(1014);
            }
            times.add(System.currentTimeMillis());
            String code = b.sixDigits();
            b.codes.put(mobile, code);
            User u = b.findByLogin(mobile);
            if (u != null) {
                u.wrongCodes = 0;
            }
            b.outbox.add(mobile + ": 您的验证码是" + code);
            System.out.println("backend code for " + mobile + ": " + code);
            return true;
        });
        b.on("/account/mobile/check", r -> b.findByLogin(r.s("mobile")) != null);
        b.on("/account/mobile/verify", r -> {
            String mobile = r.s("mobile");
            if (r.s("code").isEmpty() || !r.s("code").equals(b.codes.get(mobile))) {
                throw new Fail(1018);
            }
            Backend.Session se = b.sessions.get(r.s("token"));
            if (se != null) {
                User other = b.findByLogin(mobile);
                if (other != null && !other.id.equals(se.userId)) {
                    throw new Fail(1013);
                }
                b.users.get(se.userId).mobile = mobile;
            }
            b.codes.remove(mobile);
            return true;
        });
        b.on("/auth/login", r -> {
            Binding x = binding(b, r.s("authType"), r.s("openId"));
            if (x == null || !b.users.containsKey(x.userId)) {
                throw new Fail(1009);
            }
            User u = b.users.get(x.userId);
            if (u.locked) {
                throw new Fail(1004);
            }
            x.accessToken = r.s("accessToken");
            x.expireTime = expireTime(b, r.s("expireTime"));
            return b.login(u, false);
        });
        b.on("/auth/login/bind", r -> {
            User u = b.findByLogin(r.s("loginId"));
            checkPassword(u, r.s("password"));
            bind(b, u, r);
            return b.login(u, false);
        });
        b.on("/auth/bind", r -> {
            User u = r.me();
            bind(b, u, r);
            return r.s("authType");
        });
        b.on("/auth/unbind", r -> {
            User u = r.me();
            b.bindings.removeIf(x -> x.userId.equals(u.id) && x.authType.equals(r.s("authType")));
            return true;
        });
        b.on("/auth/list", r -> {
            User u = r.me();
            List<JSONObject> list = new ArrayList<>();
            for (Binding x : b.bindings) {
                if (x.userId.equals(u.id) && (r.s("authType").isEmpty() || x.authType.equals(r.s("authType")))) {
                    list.add(b.json(x));
                }
            }
            return Backend.array(list);
        });
    }

    /** 1001 unknown account, 1004 locked, 1002 no password or a malformed one. */
    private static void checkPassword(User u, String password) {
        if (u == null) {
            throw new Fail(1001);
        }
        if (u.locked) {
            throw new Fail(1004);
        }
        if (!u.hasPwd || !Backend.wellFormedPassword(password)) {
            throw new Fail(1002);
        }
    }

    /** The family and its first member, from the fields of /family/create and /auth/register. */
    private static User register(Backend b, Req r) {
        String name = r.s("familyName");
        if (name.isEmpty() || r.s("userName").isEmpty()) {
            throw new Fail(1000);
        }
        if (b.familyNamed(name) != null) {
            throw new Fail(1101);
        }
        Family f = b.newFamily(name, Backend.time(r.s("marriedDate")), b.store(r.file("familyPicture")));
        return b.newUser(f.id, r.s("familyRole"), r.s("userName"), Backend.time(r.s("birthday")),
                b.store(r.file("userPicture")));
    }

    private static Binding binding(Backend b, String authType, String openId) {
        for (Binding x : b.bindings) {
            if (x.authType.equals(authType) && x.openId.equals(openId)) {
                return x;
            }
        }
        return null;
    }

    /** Binds the request's social account to u, in place of u's former one of that kind. */
    private static void bind(Backend b, User u, Req r) {
        String type = r.s("authType"), openId = r.s("openId");
        if (type.isEmpty() || openId.isEmpty()) {
            throw new Fail(1000);
        }
        Binding x = binding(b, type, openId);
        if (x != null && !x.userId.equals(u.id)) {
            throw new Fail(1010);
        }
        b.bindings.removeIf(y -> y.userId.equals(u.id) && y.authType.equals(type));
        x = new Binding();
        x.userId = u.id;
        x.authType = type;
        x.openId = openId;
        x.accessToken = r.s("accessToken");
        x.expireTime = expireTime(b, r.s("expireTime"));
        b.bindings.add(x);
    }

    /** Epoch ms, or seconds from now when the number is small (as the sign-in services give it). */
    private static long expireTime(Backend b, String text) {
        Long t = Backend.time(text);
        if (t == null) {
            return b.now() + 86400000L * 90;
        }
        return t < 100000000000L ? System.currentTimeMillis() + t * 1000 : t;
    }

    /** 1301 not an e-mail or phone number; 1207 a member of me's family has it; 1205 another account has it. */
    static void checkAddress(Backend b, User me, String address) {
        if (!Backend.isEmail(address) && !Backend.isMobile(address)) {
            throw new Fail(1301);
        }
        User u = b.findByLogin(address);
        if (u != null) {
            throw new Fail(u.familyId.equals(me.familyId) ? 1207 : 1205);
        }
    }

    static Invite memberInvite(Backend b, String userId) {
        Invite found = null;
        for (Invite i : b.invites) {
            if (userId.equals(i.inviteUserId)) {
                found = i;
            }
        }
        return found;
    }

    /** Keeps the address and message on the invite and "sends" the text, which is answered too. */
    static String sendInvite(Backend b, User from, Invite i, String address, String msg) {
        if (Backend.isEmail(address)) {
            i.email = address;
            i.mobile = null;
        } else {
            i.mobile = address;
            i.email = null;
        }
        i.message = msg;
        String text = from.shownName() + "邀请您加入“" + b.families.get(from.familyId).name + "”家庭。"
                + (msg.isEmpty() ? "" : msg + " ") + "下载：" + b.baseUrl() + "/download/meijia.apk";
        b.outbox.add(address + ": " + text);
        return text;
    }

    static JSONObject put(JSONObject o, String name, Object value) {
        try {
            return o.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
