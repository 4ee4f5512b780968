/*
 * Builds the SQL SELECT text that the floor-plan screens read from the SHOW_DB tables: booths and
 * hot spots from inv_mast, booth groups and floor-plan rows from sup_mast, exhibitors from
 * con_parent and con_detail, and setup data from frm_mast. Every method only returns a string and
 * runs nothing. Each caller-supplied value goes through escapeSql and is placed inside single
 * quotes. Most inv_mast queries add a parent_key condition only when a floor-plan id is given, so
 * an empty or null id searches the whole show.
 */
package com.jalralor.showcase.floorplan;

import android.text.TextUtils;

class FloorPlanQuery {

    // Doubles single quotes so a value cannot break out of its SQL string literal
    private static String escapeSql(String value) {
        // A null value comes back null, and string concatenation then writes it as the four
        // letters null between the quotes, not as an SQL NULL. For example, O'Neil becomes
        // O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns one row per matching booth of the show. The left joins keep booths that have no
     * active booth contract row, and for those the company, exhibitor and color columns are null.
     * con_parent2 is at most one active child of the exhibitor, because limit 1 stops a booth row
     * from repeating, and its company_name comes out as override_company_name.
     */
    static String getBooth(String showId, String selectedFloorPlan_id) {
        String sqlQuery;
        sqlQuery = "SELECT sup_mast.key_id group_id,inv_mast.title, inv_mast.key_id, inv_mast.size_x, " +
                "inv_mast.size_y, inv_mast.booth_no, inv_mast.loc_x, inv_mast.loc_y, inv_mast.status, " +
                "inv_mast.warning_qty, inv_mast.custom_text1, inv_mast.custom_text2, inv_mast.custom_text3, " +
                "inv_mast.custom_text6, inv_mast.custom_text7, inv_mast.custom_text8, inv_mast.custom_text9, " +
                "inv_mast.custom_text10, inv_mast.custom_text11, con_parent.company_name, con_parent2.company_name as override_company_name , " +
                "con_parent.key_id as exhibitor_key, con_parent.status as exhibitorstatus, con_detail.status as colorStatus, inv_mast.sub_type FROM SHOW_DB.inv_mast " +
                "left join SHOW_DB.con_detail on con_detail.booth_no = inv_mast.booth_no and " +
                "con_detail.active = 1 and con_detail.show_id = '" + escapeSql(showId) + "' and con_detail.type = 407 " +
                "left join SHOW_DB.con_parent on con_detail.parent_key = con_parent.key_id and " +
                "con_parent.active = 1 and con_parent.show_id = '" + escapeSql(showId) + "' " +
                "and con_parent.active = 1 and (con_parent.type = 623 or (con_parent.type = 653 and con_parent.status = 2)) and " +
                "con_parent.status in (2,3,4) " +
                "left join SHOW_DB.con_parent con_parent2 on con_parent2.key_id = (select child.key_id from SHOW_DB.con_parent child " +
                "where child.parent_key = con_parent.key_id and child.active = 1 limit 1) left join SHOW_DB.sup_mast on (inv_mast.group_key = sup_mast.key_id) and sup_mast.active = 1 " +
                "WHERE inv_mast.show_id = '" + escapeSql(showId) + "' and inv_mast.type = 619 " +
                "and inv_mast.sub_type in (1,2, 55, 56, 59, 66, 70, 71, 73) and " +
                "inv_mast.custom_text1 IS NOT NULL and inv_mast.status in (1,2) ";
        // Every fragment ends with a space, so appended conditions join cleanly. The floor-plan
        // condition has to go in before the order by clause or the SQL is invalid.
        // TextUtils.isEmpty treats both null and "" as absent.
        if (!TextUtils.isEmpty(selectedFloorPlan_id)) {
            sqlQuery += "and inv_mast.parent_key = '" + escapeSql(selectedFloorPlan_id) + "' ";
        }
        sqlQuery += "order by inv_mast.sub_type desc ";
        return sqlQuery;
    }

    /**
     * This is an inner join, so an exhibitor row appears only when it has an active con_detail row
     * for this exact booth number in this show; a booth without one yields no rows. The con_parent
     * filters repeat those in getBooth, so both queries agree on which exhibitors count.
     */
    static String getExhibitorStatus(String showId, String boothNo) {
        return "select con_parent.company_name, con_parent.key_id, " +
                "con_parent.status as status, con_detail.status as colorStatus, con_detail.booth_no " +
                "from SHOW_DB.con_parent join SHOW_DB.con_detail on " +
                "con_detail.parent_key = con_parent.key_id and " +
                "con_detail.show_id = '" + escapeSql(showId) + "' and " +
                "con_detail.active = 1 and con_detail.type = 407 " +
                "and con_detail.booth_no = '" + escapeSql(boothNo) + "' " +
                "Where con_parent.show_id = '" + escapeSql(showId) + "' and " +
                "con_parent.active = 1 and (con_parent.type = 623 or (con_parent.type = 653 and con_parent.status = 2)) " +
                "and con_parent.status in (2,3,4)";
    }

    /**
     * Uses the same inv_mast filters as getBooth, narrowed to one booth key, but it also requires
     * active = 1 and its sub_type list lacks 71. A sub_type 71 booth returned by getBooth
     * therefore yields no hot-spot row here.
     */
    static String getHotSpotInformation(String showId, String boothKey, String selectedFloorPlan_id) {
        String sqlQuery = "SELECT inv_mast.title, inv_mast.key_id, inv_mast.link_key, " +
                "inv_mast.description FROM SHOW_DB.inv_mast WHERE inv_mast.show_id = '" + escapeSql(showId) + "' and inv_mast.type = 619 " +
                "and inv_mast.sub_type in (1,2, 55, 56, 59, 66, 70, 73) " + "and inv_mast.active = 1 " +
                "and inv_mast.key_id = '" + escapeSql(boothKey) + "' and inv_mast.custom_text1 IS NOT NULL and inv_mast.status in (1,2) ";
        if (!TextUtils.isEmpty(selectedFloorPlan_id))
            sqlQuery += "and inv_mast.parent_key = '" + escapeSql(selectedFloorPlan_id) + "' ";
        return sqlQuery;

    }

    /**
     * The newest updated row comes first, so the first row gives the latest canvas size when
     * several exist.
     */
    static String getCanvas(String showId, String selectedFloorPlan_id) {
        //This is Canvas
        String sqlQuery = "select inv_mast.size_x, inv_mast.size_y " +
                "FROM SHOW_DB.inv_mast WHERE inv_mast.show_id = '" + escapeSql(showId) + "' and inv_mast.active = 1 and inv_mast.type = 619 " +
                "and inv_mast.sub_type = 9 ";
        if (!TextUtils.isEmpty(selectedFloorPlan_id))
            sqlQuery += "and inv_mast.parent_key = '" + escapeSql(selectedFloorPlan_id) + "' ";
        sqlQuery += "Order by updated desc";
        return sqlQuery;
    }

    /**
     * Same shape as getCanvas but for sub_type 50 rows. The columns are selected unqualified,
     * which works because only inv_mast is in the FROM clause.
     */
    static String getFloorMapOffset(String showId, String selectedFloorPlan_id) {
        String sqlQuery = "select size_x, size_y FROM SHOW_DB.inv_mast where inv_mast.show_id = '" + escapeSql(showId) + "' " + "and " +
                "inv_mast.active = 1 and inv_mast.type = 619 and inv_mast.sub_type = 50 ";
        if (!TextUtils.isEmpty(selectedFloorPlan_id))
            sqlQuery += "and inv_mast.parent_key = '" + escapeSql(selectedFloorPlan_id) + "' ";
        sqlQuery += "Order by updated desc";
        return sqlQuery;
    }

    /**
     * There is no order by, so when several rows match, their order is up to the database. The
     * aliases differ from getGroupBoothColors: here custom_text2 is the hold color and
     * custom_text3 the available color, while there it is the reverse.
     */
    static String getBoothColorForSetup(String showId, String selectedFloorPlan_id) {
        String sqlQuery = "Select inv_mast.custom_text1 as sold_color, inv_mast.custom_text2 as hold_color, " +
                "inv_mast.custom_text3 as available_color, inv_mast.custom_text4 as reserved_color, inv_mast.custom_text5 as selected_color, " +
                "inv_mast.custom_text6 as border_color " +
                "from SHOW_DB.inv_mast where inv_mast.show_id = '" + escapeSql(showId) + "' and inv_mast.active = 1 " +
                "and inv_mast.sub_type = 11 and inv_mast.type = 619 ";
        if (!TextUtils.isEmpty(selectedFloorPlan_id))
            sqlQuery += "and inv_mast.parent_key = '" + escapeSql(selectedFloorPlan_id) + "' ";
        return sqlQuery;
    }

    /**
     * Returns one row per active type 904 group, ordered by display_order. Its group_id is the
     * same sup_mast key_id that getBooth returns as group_id, which lets a booth row be matched to
     * its group's colors.
     */
    static String getGroupBoothColors(String showId) {
        return "select sup_mast.key_id as group_id, sup_mast.title, sup_mast.description, " +
                "sup_mast.custom_text1 as sold_color, sup_mast.custom_text2 as available_color, " +
                "sup_mast.custom_text3 as hold_color, sup_mast.custom_text5 as reserved_color, " +
                "sup_mast.display_order From SHOW_DB.sup_mast where sup_mast.active = 1 and sup_mast.show_id = '" + escapeSql(showId) + "' " +
                "and sup_mast.type = 904 Order by sup_mast.display_order";
    }

    /**
     * Descending order with Limit 1 returns at most one value: the newest updated time among the
     * show's active sub_type 1 booths.
     */
    static String getLatestBoothUpdate(String showId, String selectedFloorPlan_id) {
        String sqlQuery = "SELECT inv_mast.updated FROM SHOW_DB.inv_mast WHERE inv_mast.show_id = '" + escapeSql(showId) + "' " +
                "and inv_mast.type = 619 and inv_mast.sub_type = 1 and inv_mast.active = 1 and " +
                "inv_mast.custom_text1 IS NOT NULL and inv_mast.status in (1,2) ";
        if (!TextUtils.isEmpty(selectedFloorPlan_id))
            sqlQuery += "and inv_mast.parent_key = '" + escapeSql(selectedFloorPlan_id) + "' ";
        sqlQuery += "Order by inv_mast.updated desc Limit 1";
        return sqlQuery;
    }

    static String getLinkKeyForFloorPlan(String showId, String selectedFloorPlan_id) {
        String sqlQuery = "Select inv_mast.key_id from SHOW_DB.inv_mast where inv_mast.show_id = '" + escapeSql(showId) + "' and " +
                "inv_mast.active = 1 and inv_mast.sub_type = 10 and inv_mast.type = 619 ";
        if (!TextUtils.isEmpty(selectedFloorPlan_id))
            sqlQuery += "and inv_mast.parent_key = '" + escapeSql(selectedFloorPlan_id) + "' ";
        sqlQuery += "order by updated desc ";
        return sqlQuery;
    }

    /**
     * Takes no floor-plan id and returns every active type 979 row of the show, lowest
     * display_order first.
     */
    static String getFloorPlanListQuery(String show_id) {
        return "select key_id, title, display_order from SHOW_DB.sup_mast where show_id = '" + escapeSql(show_id) + "' and type = 979 and " +
                "active = 1 Order by display_order asc ";
    }

    /**
     * Returns query text, not a boolean. The query fetches setup_info from active type 316,
     * sub_type 1 frm_mast rows.
     */
    static String isV3FloorPlanQuery(String showId) {
        return "select frm_mast.setup_info from SHOW_DB.frm_mast where" +
                " frm_mast.show_id = '" + escapeSql(showId) + "' and frm_mast.type = 316 " +
                "and frm_mast.active = 1 and frm_mast.sub_type = 1";
    }

    /**
     * Produces the same query text as getInsertPoints apart from a trailing space. Unlike
     * getLinkKeyForFloorPlan, it is not narrowed to one floor plan.
     */
    static String getBackgroundImageScale(String showId) {
        return "select description from SHOW_DB.inv_mast where inv_mast.show_id = '" + escapeSql(showId) + "' and" +
                " inv_mast.type = 619 and inv_mast.active = 1 and inv_mast.sub_type = 10 ";
    }

    /**
     * The text matches getUnitRate apart from a trailing space. Both read custom_text1 from every
     * active type 979 row of the show, with no floor-plan filter.
     */
    static String getBackgroundConvertRatio(String showId) {
        return "select sup_mast.custom_text1 From SHOW_DB.sup_mast where sup_mast.show_id = '" + escapeSql(showId) + "' and " +
                "sup_mast.type = 979 and sup_mast.active = 1 ";

    }

    static String getUnitRate(String showId) {
        return "select sup_mast.custom_text1 From SHOW_DB.sup_mast where sup_mast.show_id = '" + escapeSql(showId) + "' and " +
                "sup_mast.type = 979 and sup_mast.active = 1";
    }

    static String getInsertPoints(String showId) {
        return "select description from SHOW_DB.inv_mast where inv_mast.show_id = '" + escapeSql(showId) + "' and" +
                " inv_mast.type = 619 and inv_mast.active = 1 and inv_mast.sub_type = 10";
    }
}
