/*
 * Part of the small replacement of the app's HTTP/JSON backend, written for this project (the real
 * backend can't be had): posting activities with their photos, the family timelines and the
 * friends' feed with checkpoints, counts, details, deletion and comments; and a stand-in for the
 * geocoder (it has no map: a position is named after the nearest of a few cities).
 */
package backend;

import backend.Backend.Fail;
import backend.Backend.Part;
import backend.Records.*;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import org.json.JSONObject;

/**
 * Registers the activity paths on b. Each handler checks its fields with r.s, throws Fail with a
 * code on bad input, and reads or changes b's in-memory activities and comments. Deleting an
 * activity only marks it deleted and moves its upTime. This lets v2:/activity/list report the
 * deletion among the changes after a checkpoint, while detail, comments and older pages treat the
 * activity as gone (404). The list takes entries from select, newest first: by createTime for the
 * feed, or by occurTime for one family. It answers with the page, resultType and b.now() as the
 * next upTime. A comment by anyone other than the author raises b.notice.
 */
class ActivityApi {

    private static final String[] CITIES = {"北京市 39.90 116.41", "上海市 31.23 121.47", "广州市 23.13 113.26",
        "深圳市 22.54 114.06", "成都市 30.57 104.07", "武汉市 30.59 114.31", "西安市 34.34 108.94", "杭州市 30.27 120.16"};

    static void register(Backend b) {
        b.on("/activity/add", r -> {
            User me = r.me();
            if (r.s("type").isEmpty()) {
                throw new Fail(1000);
            }
            StringBuilder ids = new StringBuilder();
            for (Part p : r.files) {
                ids.append(ids.length() > 0 ? "," : "").append(b.store(p));
            }
            Activity a = b.newActivity(me, r.s("type"), r.s("desc"), ids.toString(), Backend.time(r.s("occur")));
            a.address = r.s("addr");
            a.city = r.s("city");
            a.latitude = number(r.s("lat"));
            a.longitude = number(r.s("lng"));
            return b.json(a);
        });
        b.on("/location/geocoder", r -> {
            r.me();
            String[] at = r.s("location").split(",");
            Double lat = at.length == 2 ? number(at[0]) : null;
            Double lng = at.length == 2 ? number(at[1]) : null;
            if (lat == null || lng == null) {
                throw new Fail(1000);
            }
            String city = null;
            double best = Double.MAX_VALUE;
            for (String c : CITIES) {
                String[] f = c.split(" ");
                double d = Math.pow(lat - Double.parseDouble(f[1]), 2) + Math.pow(lng - Double.parseDouble(f[2]), 2);
                if (d < best) {
                    best = d;
                    city = f[0];
                }
            }
            JSONObject o = new JSONObject();
            AccountApi.put(o, "city", city);
            return AccountApi.put(o, "address", String.format(Locale.ROOT, "%s（%.4f,%.4f）", city, lat, lng));
        });
        b.on("v2:/activity/list", r -> list(b, r));
        b.on("/activity/count", r -> {
            User me = r.me();
            String id = r.s("listFamilyId");
            return b.actCount(id.isEmpty() ? me.familyId : id);
        });
        b.on("/activity/detail", r -> {
            r.me();
            return b.json(live(b, r.s("id")));
        });
        b.on("/activity/del", r -> {
            User me = r.me();
            Activity a = live(b, r.s("id"));
            if (!a.familyId.equals(me.familyId)) {
                throw new Fail(403);
            }
            a.deleted = true;
            a.upTime = b.now();
            return true;
        });
        b.on("/activity/comment/add", r -> {
            User me = r.me();
            Activity a = live(b, r.s("activityId"));
            if (r.s("content").isEmpty()) {
                throw new Fail(1000);
            }
            Comment c = new Comment();
            c.id = b.newId("c");
            c.activityId = a.id;
            c.content = r.s("content");
            c.userId = me.id;
            c.familyId = me.familyId;
            c.refId = r.s("refId");
            c.createTime = b.now();
            b.comments.add(c);
            a.commCount++;
            a.upTime = c.createTime;
            if (!me.id.equals(a.userId)) {
                b.notice("a", a.familyId, me, a.id, c.content);
            }
            return b.json(c);
        });
        b.on("/activity/comment/list", r -> {
            r.me();
            live(b, r.s("actId"));
            Long ckpt = Backend.time(r.s("ckpt"));
            List<JSONObject> list = new ArrayList<>();
            for (Comment c : b.comments) {
                if (c.activityId.equals(r.s("actId")) && (ckpt == null || c.createTime > ckpt)) {
                    list.add(b.json(c));
                }
            }
            return Backend.array(list);
        });
    }

    /**
     * A family's timeline (ordered by occurTime) or, with no listFamilyId, the friends' feed
     * (ordered by createTime). flag 1: the page older than ckpt. flag 0 with ckpt "0": the newest
     * page, resultType 2 (the app wipes its cache first). flag 0 with ckpt = the last upTime: what
     * changed since, deletions included, or the newest page with resultType 2 when too much did.
     */
    private static Object list(Backend b, Backend.Req r) {
        User me = r.me();
        String familyId = r.s("listFamilyId");
        boolean feed = familyId.isEmpty();
        boolean stranger = false;
        if (!feed) {
            if (!b.families.containsKey(familyId)) {
                throw new Fail(404);
            }
            // a family that is no friend shows nothing; 1206 while my request to it waits
            stranger = !familyId.equals(me.familyId) && !b.friends(me.familyId, familyId);
            Friendship f = b.link(me.familyId, familyId);
            if (stranger && f != null && "W".equals(f.status) && f.fromFamilyId.equals(me.familyId)) {
                throw new Fail(1206);
            }
        }
        Long c = Backend.time(r.s("ckpt"));
        long ckpt = c == null ? 0 : c;
        int flag = "1".equals(r.s("flag")) ? 1 : 0;
        Long size = Backend.time(r.s("pageSize"));
        int pageSize = size == null || size <= 0 ? 20 : size.intValue();
        ToLongFunction<Activity> key = feed ? a -> a.createTime : a -> a.occurTime;
        boolean none = stranger;
        Predicate<Activity> mine = feed ? a -> b.friends(me.familyId, a.familyId) : a -> !none && a.familyId.equals(familyId);

        int resultType = 1;
        List<Activity> page;
        if (flag == 1) {
            page = select(b, mine.and(a -> !a.deleted && key.applyAsLong(a) < ckpt), key, pageSize);
        } else {
            List<Activity> changed = select(b, mine.and(a -> a.upTime > ckpt), key, Integer.MAX_VALUE);
            boolean friendsChanged = feed && b.families.get(me.familyId).friendsTime > ckpt;
            if (ckpt == 0 || friendsChanged || changed.size() > pageSize) {
                resultType = 2;
                page = select(b, mine.and(a -> !a.deleted), key, pageSize);
            } else {
                page = changed;
            }
        }
        List<JSONObject> items = new ArrayList<>();
        for (Activity a : page) {
            items.add(b.json(a));
        }
        JSONObject o = new JSONObject();
        AccountApi.put(o, "resultType", resultType);
        AccountApi.put(o, "actList", Backend.array(items));
        return AccountApi.put(o, "upTime", b.now());
    }

    private static List<Activity> select(Backend b, Predicate<Activity> which, ToLongFunction<Activity> key, int max) {
        List<Activity> list = new ArrayList<>();
        for (Activity a : b.activities.values()) {
            if (which.test(a)) {
                list.add(a);
            }
        }
        list.sort(Comparator.comparingLong(key).reversed());
        return list.size() > max ? list.subList(0, max) : list;
    }

    /** The activity, else code 404 (unknown or deleted). */
    private static Activity live(Backend b, String id) {
        Activity a = b.activities.get(id);
        if (a == null || a.deleted) {
            throw new Fail(404);
        }
        return a;
    }

    private static Double number(String s) {
        try {
            return s.isEmpty() ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
