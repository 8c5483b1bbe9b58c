/*
 * Part of the small replacement of the app's HTTP/JSON backend, written for this project (the
 * real backend can't be had). The records the replacement keeps in memory, with public fields so
 * that tests can read and seed them.
 */
package backend;

public class Records {

    public static class Family {
        public String id, name, picture;
        public long createTime;
        public Long marriedDate;
        /** Last time a friendship of this family changed (the friends' feed is then sent anew). */
        public long friendsTime;
    }

    public static class User {
        public String id, familyId, name, nickName, picture, loginId, mobile, email;
        /** Dad, Mom, Son or Daughter. */
        public String familyRole;
        /** A active, W invited and waiting. */
        public String status = "A";
        /** "1" no e-mail, "2" not verified, "3" verified. */
        public String emailStatus = "1";
        public Long birthday;
        /** The account has a password (the replacement cannot read it: it arrives encrypted). */
        public boolean hasPwd;
        /** Locked accounts cannot sign in (code 1004). */
        public boolean locked;
        /** Wrong codes typed at /user/login/mobile since the last code was sent. */
        public int wrongCodes;

        public String shownName() {
            return nickName != null && nickName.length() > 0 ? nickName : name;
        }
    }

    public static class Activity {
        public String id, type, desc, tag, address, city, userId, familyId, resId;
        public Double latitude, longitude;
        public long occurTime, createTime;
        /** Last change (creation, comment, deletion): what a flag 0 list with a checkpoint sends. */
        public long upTime;
        public boolean deleted;
        public int commCount, viewCount;
    }

    public static class Comment {
        public String id, activityId, content, userId, refId, familyId;
        public long createTime;
    }

    /** A message for the family toFamilyId; familyId and userId name who caused it. */
    public static class Notice {
        public String id, type, refId, familyId, userId, toFamilyId, content;
        /** "0" unread, "1" read, "2" handled. */
        public String status = "0";
        /** Sent to its family in a /notification/list answer (seen: no longer counted by /redpoint/show). */
        public boolean listed;
        public long createTime;
    }

    /** A friend request from one family to another: W waiting, A friends, R rejected. */
    public static class Friendship {
        public String fromFamilyId, toFamilyId, status;
        public long time;
    }

    /** An invitation to join a family (inviteUserId = the waiting member) or to befriend one. */
    public static class Invite {
        public String id, familyId, inviteUserId, email, mobile, message;
    }

    public static class Binding {
        public String userId, authType, openId, accessToken;
        public long expireTime;
    }

    public static class Feedback {
        public String userId, content, contact;
        public long time;
    }

    public static class Resource {
        public String id, name;
        public byte[] bytes;
    }
}
