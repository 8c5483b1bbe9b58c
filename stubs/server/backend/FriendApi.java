/*
 * Part of the small replacement of the app's HTTP/JSON backend, written for this project (the real
 * backend can't be had): friend requests, friendships and suggestions between families, the
 * messages they make, red-point counts, the to-do list and feedback.
 */
package backend;

import backend.Backend.Fail;
import backend.Records.*;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.json.JSONObject;

class FriendApi {

    static void register(Backend b) {
        b.on("/friend/add", r -> {
            User me = r.me();
            String other = r.s("friendFamilyId");
            if (!b.families.containsKey(other)) {
                throw new Fail(404);
            }
            if (other.equals(me.familyId)) {
                throw new Fail(1000);
            }
            Friendship f = b.link(me.familyId, other);
            if (f != null && "A".equals(f.status)) {
                throw new Fail(1201);
            }
            if (f != null && "W".equals(f.status)) {
                throw new Fail(1204);
            }
            if (f == null) {
                f = new Friendship();
                b.friendships.add(f);
            }
            f.fromFamilyId = me.familyId;
            f.toFamilyId = other;
            f.status = "W";
            f.time = b.now();
            b.notice("b", other, me, me.familyId, "请求加你们为好友家庭");
            Notice n = own(b, me, r.s("notifyId"));
            if (n != null) {
                n.status = "2";
            }
            return true;
        });
        b.on("/friend/accept", r -> answer(b, r, true));
        b.on("/friend/reject", r -> answer(b, r, false));
        b.on("/friend/cancel", r -> {
            User me = r.me();
            String other = r.s("friendFamilyId");
            Friendship f = b.link(me.familyId, other);
            if (f == null) {
                throw new Fail(404);
            }
            b.friendships.remove(f);
            if ("A".equals(f.status)) {
                long t = b.now();
                b.families.get(me.familyId).friendsTime = t;
                b.families.get(other).friendsTime = t;
                b.notice("g", other, me, me.familyId, "解除了好友家庭关系");
            }
            return true;
        });
        b.on("/friend/list", r -> {
            User me = r.me();
            List<JSONObject> list = new ArrayList<>();
            for (Friendship f : b.friendships) {
                boolean asked = f.fromFamilyId.equals(me.familyId);
                if ((asked || f.toFamilyId.equals(me.familyId)) && (asked || !"R".equals(f.status))) {
                    Family other = b.families.get(asked ? f.toFamilyId : f.fromFamilyId);
                    list.add(AccountApi.put(b.json(other), "status", f.status));
                }
            }
            return Backend.array(list);
        });
        b.on("/friend/suggest", r -> {
            User me = r.me();
            String owner = r.s("ownerFamilyId");
            if (!b.families.containsKey(owner)) {
                throw new Fail(404);
            }
            int sent = 0;
            for (String id : r.s("friendFamilyIds").split(",")) {
                id = id.trim();
                if (b.families.containsKey(id) && !id.equals(owner) && b.friends(me.familyId, id)
                        && b.link(owner, id) == null) {
                    b.notice("f", owner, me, id, "向你们推荐了好友家庭“" + b.families.get(id).name + "”");
                    sent++;
                }
            }
            return String.valueOf(sent);
        });
        b.on("/friend/invite", r -> {
            User me = r.me();
            String address = r.s("inviteId");
            AccountApi.checkAddress(b, me, address);
            for (Invite i : b.invites) {
                if (i.inviteUserId == null && i.familyId.equals(me.familyId)
                        && (address.equals(i.email) || address.equals(i.mobile))) {
                    throw new Fail(1205);
                }
            }
            Invite i = new Invite();
            i.id = b.newId("i");
            i.familyId = me.familyId;
            b.invites.add(i);
            String text = (r.s("inviteName").isEmpty() ? "" : r.s("inviteName") + "，") + me.shownName() + "邀请您的家庭和“"
                    + b.families.get(me.familyId).name + "”家庭成为好友。" + (r.s("inviteMsg").isEmpty() ? "" : r.s("inviteMsg") + " ")
                    + "下载：" + b.baseUrl() + "/download/meijia.apk";
            i.message = r.s("inviteMsg");
            if (Backend.isEmail(address)) {
                i.email = address;
            } else {
                i.mobile = address;
            }
            b.outbox.add(address + ": " + text);
            return text;
        });
        b.on("/notification/list", r -> {
            User me = r.me();
            Long c = Backend.time(r.s("ckpt"));
            long ckpt = c == null ? 0 : c;
            boolean older = "1".equals(r.s("flag"));
            Long size = Backend.time(r.s("pageSize"));
            int pageSize = size == null || size <= 0 ? 20 : size.intValue();
            String category = r.s("notifyCategory");
            List<JSONObject> page = new ArrayList<>();
            boolean hasMore = false;
            for (int i = b.notices.size() - 1; i >= 0; i--) {
                Notice n = b.notices.get(i);
                boolean inCategory = category.isEmpty() || ("1".equals(category) == ("0".equals(n.type) || "a".equals(n.type)));
                boolean inRange = older ? n.createTime < ckpt : ckpt == 0 || n.createTime > ckpt;
                if (n.toFamilyId.equals(me.familyId) && inCategory && inRange) {
                    if (page.size() == pageSize) {
                        hasMore = true;
                        break;
                    }
                    page.add(b.json(n));
                    n.listed = true;
                }
            }
            return AccountApi.put(AccountApi.put(new JSONObject(), "notifyList", Backend.array(page)), "hasMore", hasMore);
        });
        b.on("/notification/read", r -> {
            Notice n = own(b, r.me(), r.s("notifyId"));
            if (n == null) {
                throw new Fail(404);
            }
            if ("0".equals(n.status)) {
                n.status = "1";
            }
            return true;
        });
        b.on("/redpoint/show", r -> {
            User me = r.me();
            Long c = Backend.time(r.s("lastupdate"));
            long since = c == null ? 0 : c;
            int dynamic = 0;
            for (Activity a : b.activities.values()) {
                if (!a.deleted && a.createTime > since && b.friends(me.familyId, a.familyId)) {
                    dynamic++;
                }
            }
            JSONObject o = AccountApi.put(new JSONObject(), "dynamicCount", dynamic);
            return AccountApi.put(o, "msgCount", notices(b, me.familyId, n -> !n.listed));
        });
        b.on("/task/list", r -> {
            User me = r.me();
            boolean child = false, dad = false, mom = false;
            for (User u : b.users.values()) {
                if (u.familyId.equals(me.familyId)) {
                    child |= "Son".equals(u.familyRole) || "Daughter".equals(u.familyRole);
                    dad |= "Dad".equals(u.familyRole);
                    mom |= "Mom".equals(u.familyRole);
                }
            }
            List<String> tasks = new ArrayList<>();
            if (!child) {
                tasks.add("1");
            }
            if (!dad) {
                tasks.add("2");
            }
            if (!mom) {
                tasks.add("3");
            }
            if (notices(b, me.familyId, n -> "0".equals(n.status)) > 0) {
                tasks.add("4");
            }
            return new org.json.JSONArray(tasks);
        });
        b.on("/feedback/add", r -> {
            User me = r.me();
            if (r.s("content").isEmpty()) {
                throw new Fail(1000);
            }
            Feedback f = new Feedback();
            f.userId = me.id;
            f.content = r.s("content");
            f.contact = r.s("contact");
            f.time = b.now();
            b.feedback.add(f);
            return true;
        });
    }

    /** Accept or reject the friend request of a message "b" to my family. */
    private static Object answer(Backend b, Backend.Req r, boolean accept) {
        User me = r.me();
        Notice n = own(b, me, r.s("notifyId"));
        if (n == null || !"b".equals(n.type)) {
            throw new Fail(404);
        }
        Friendship f = b.link(me.familyId, n.refId);
        if (f == null) {
            throw new Fail(404);
        }
        n.status = "2";
        if ("A".equals(f.status)) {
            throw new Fail(1201);
        }
        f.status = accept ? "A" : "R";
        f.time = b.now();
        if (accept) {
            b.families.get(me.familyId).friendsTime = f.time;
            b.families.get(n.refId).friendsTime = f.time;
        }
        b.notice(accept ? "c" : "d", n.refId, me, me.familyId, accept ? "接受了你们的好友请求" : "拒绝了你们的好友请求");
        return true;
    }

    /** A message sent to my family, or null. */
    private static Notice own(Backend b, User me, String id) {
        for (Notice n : b.notices) {
            if (n.id.equals(id) && n.toFamilyId.equals(me.familyId)) {
                return n;
            }
        }
        return null;
    }

    /** How many notices to the family are of the kind asked for. */
    private static int notices(Backend b, String familyId, Predicate<Notice> which) {
        int n = 0;
        for (Notice x : b.notices) {
            if (x.toFamilyId.equals(familyId) && which.test(x)) {
                n++;
            }
        }
        return n;
    }
}
