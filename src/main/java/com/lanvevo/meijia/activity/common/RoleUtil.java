package com.lanvevo.meijia.activity.common;

import com.lanvevo.meijia.R;
import com.lanvevo.meijia.model.RoleType;

/**
 * Utility class that calculates avatar, name according to individual role that
 * user choose.
 *
 */
public class RoleUtil {

    /**
     * Map individual role to avatar in AccountInfo page. When no avatar matches, 0 is returned.
     * @param familyRoleTypeEnum specific role type enum
     * @return the resource id of specified avatar according to different role
     */
    public static int getAvatarForRoleAccountInfo(RoleType familyRoleTypeEnum) {
        // Branches on the enum ordinal, not the constant, so reordering RoleType changes the
        // result. A null role throws NullPointerException.
        switch (familyRoleTypeEnum.ordinal() + 1) {
            case 1:
                return R.drawable.fw_setup_avatar_father;
            case 2:
                return R.drawable.fw_setup_avatar_mother;
            case 3:
                return R.drawable.fw_setup_avatar_son;
            case 4:
                return R.drawable.fw_setup_avatar_daughter;
            default:
                return 0;
        }
    }

    /**
     * Map individual role to avatar in Profile setup page.
     *
     * @param familyRoleTypeEnum specific role type enum
     * @return the resource id of specified avatar
     */
    public static int getAvatarForRoleProfileSetup(RoleType familyRoleTypeEnum) {
        // Also keyed by ordinal, but the ordinal-to-picture pairing differs from
        // getAvatarForRoleAccountInfo. Ordinal 0 and unknown ordinals fall back to the father
        // picture rather than 0.
        switch (familyRoleTypeEnum.ordinal()) {
            case 1:
                return R.drawable.fw_profile_mother;
            case 2:
                return R.drawable.fw_profile_son;
            case 3:
                return R.drawable.fw_profile_daughter;
            case 4:
                return R.drawable.fw_profile_other;
            default:
                return R.drawable.fw_profile_father;
        }
    }

    /**
     * Map individual role(String) to display name.
     *
     * @param roleType the role type
     * @return the resource id of specified role name
     */
    public static int getNameForRole(String roleType) {
        // Compares against the constant names, so matching is exact and case-sensitive. A null,
        // empty or unrecognised string yields the "other" label.
        return RoleType.Dad.name().equals(roleType) ? R.string.common_role_father :
                (RoleType.Daughter.name().equals(roleType) ? R.string.common_role_daughter :
                        (RoleType.Mom.name().equals(roleType) ? R.string.common_role_mother :
                                (RoleType.Son.name().equals(roleType) ? R.string.common_role_son : R.string.common_role_other)));
    }

    /**
     * Map individual role to display name.
     *
     * @param familyRoleTypeEnum specific role type enum
     * @return the resource id of specified role name
     */
    public static int getNameForRole(RoleType familyRoleTypeEnum) {
        // Ordinals 0 to 4 map in declaration order. Any further constant falls back to the father
        // label.
        switch (familyRoleTypeEnum.ordinal()) {
            case 0:
                return R.string.common_role_father;
            case 1:
                return R.string.common_role_mother;
            case 2:
                return R.string.common_role_son;
            case 3:
                return R.string.common_role_daughter;
            case 4:
                return R.string.common_role_other;
            default:
                return R.string.common_role_father;
        }
    }
}
