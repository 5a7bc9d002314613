/*
 * Builds SQL WHERE clauses as literal text for name searches over streets, houses and points of
 * interest. Each builder upper-cases the street text of a HeuristicAddress and splits it on single
 * spaces. Every word must then occur inside an upper_name column through LIKE "%WORD%" terms
 * joined by AND, and a non-empty house text adds one more LIKE term. Values are written inline in
 * double quotes, with each double quote inside them doubled, and a null filter yields null instead
 * of a clause.
 */
package address.search2;

import android.text.TextUtils;

import address.model.HeuristicAddress;

class SqlWhereBuilder {

    /**
     * Filters houses by street words and a house-name prefix. Example: street "lenin ave" with
     * house "12" gives WHERE s.upper_name LIKE "%LENIN%" AND s.upper_name LIKE "%AVE%" AND h.name
     * LIKE "12%". The house value is not upper-cased and matches only at the start of h.name.
     */
    static String buildHouseWhere(HeuristicAddress addressFilter) {
        StringBuilder whereStreetPart = new StringBuilder();
        StringBuilder whereHousePart = new StringBuilder();

        if (addressFilter == null)
            return null;
        // With no street text the street part is LIKE "%", which matches every non-null name, so
        // the clause stays well-formed when only a house is given.
        if (TextUtils.isEmpty(addressFilter.getStreet())) {
            whereStreetPart.append("s.upper_name");
            whereStreetPart.append(" LIKE \"%\"");
        } else {

            // Splitting on a single space means two spaces in a row produce an empty word, whose
            // term LIKE "%%" matches any non-null name.
            String filter[] = addressFilter.getStreet().toUpperCase().split(" ");
            for (int i = 0; i < filter.length; i++) {
                // Each later word is appended after an AND; rebuilding the builder from its own
                // text leaves the content already built unchanged.
                if (i != 0) {
                    String tmp = whereStreetPart.toString();
                    whereStreetPart = new StringBuilder(tmp);
                    whereStreetPart.append(" AND ");
                    whereStreetPart.append("s.upper_name");
                    whereStreetPart.append(" LIKE \"%");
                    whereStreetPart.append(filter[i].replace("\"", "\"\""));
                    whereStreetPart.append("%\"");
                } else {
                    whereStreetPart = new StringBuilder();
                    whereStreetPart.append("s.upper_name");
                    whereStreetPart.append(" LIKE \"%");
                    whereStreetPart.append(filter[i].replace("\"", "\"\""));
                    whereStreetPart.append("%\"");
                }
            }
        }
        if (!TextUtils.isEmpty(addressFilter.getHouse())) {
            whereHousePart.append(" AND ");
            whereHousePart.append("h.name");
            whereHousePart.append(" LIKE \"");
            whereHousePart.append(addressFilter.getHouse().replace("\"", "\"\""));
            whereHousePart.append("%\"");
        }
        // %1$s is the street part; %2$s is the house part, which is either empty or starts with "
        // AND ".
        String tmp = "WHERE %1$s%2$s";
        return String.format(tmp, whereStreetPart, whereHousePart);
    }

    /**
     * Works like buildHouseWhere but on p.upper_name, and the house text becomes one more contains
     * term on that same POI name column instead of a prefix match on a house column.
     */
    static String buildPoiWhere(HeuristicAddress addressFilter) {
        StringBuilder whereStreetPart = new StringBuilder();
        StringBuilder whereHousePart = new StringBuilder();
        if (addressFilter == null)
            return null;
        if (TextUtils.isEmpty(addressFilter.getStreet())) {
            whereStreetPart.append("p.upper_name");
            whereStreetPart.append(" LIKE \"%\"");
        } else {
            String filter[] = addressFilter.getStreet().toUpperCase().split(" ");
            for (int i = 0; i < filter.length; i++) {
                if (i != 0) {
                    String tmp = whereStreetPart.toString();
                    // Here each later word also puts a space before the text built so far, so with
                    // three words the clause starts with two spaces, which SQL ignores.
                    whereStreetPart = new StringBuilder(" ");
                    whereStreetPart.append(tmp);
                    whereStreetPart.append(" AND ");
                    whereStreetPart.append("p.upper_name");
                    whereStreetPart.append(" LIKE ");
                    whereStreetPart.append("\"%");
                    whereStreetPart.append(filter[i].replace("\"", "\"\""));
                    whereStreetPart.append("%\"");
                } else {
                    whereStreetPart = new StringBuilder();
                    whereStreetPart.append("p.upper_name");
                    whereStreetPart.append(" LIKE \"%");
                    whereStreetPart.append(filter[i].replace("\"", "\"\""));
                    whereStreetPart.append("%\"");
                }
            }
        }
        if (!TextUtils.isEmpty(addressFilter.getHouse())) {
            whereHousePart.append(" AND ");
            whereHousePart.append("p.upper_name");
            whereHousePart.append(" LIKE \"%");
            whereHousePart.append(addressFilter.getHouse().replace("\"", "\"\""));
            whereHousePart.append("%\"");
        }
        String tmp = "WHERE %1$s%2$s";
        return String.format(tmp, whereStreetPart, whereHousePart);
    }

    /**
     * Same scheme on s.upper_name; a non-empty house text is added as another contains term on the
     * street name itself, so house "12" requires the street name to contain 12.
     */
    static String buildStreetWhere(HeuristicAddress addressFilter) {
        StringBuilder whereStreetPart = new StringBuilder();
        StringBuilder whereHousePart = new StringBuilder();
        if (addressFilter == null)
            return null;
        if (TextUtils.isEmpty(addressFilter.getStreet())) {
            whereStreetPart.append("s.upper_name");
            whereStreetPart.append(" LIKE \"%\"");
        } else {
            String filter[] = addressFilter.getStreet().toUpperCase().split(" ");
            for (int i = 0; i < filter.length; i++) {
                if (i != 0) {
                    String tmp = whereStreetPart.toString();
                    whereStreetPart = new StringBuilder(" ");
                    whereStreetPart.append(tmp);
                    whereStreetPart.append(" AND ");
                    whereStreetPart.append("s.upper_name");
                    whereStreetPart.append(" LIKE ");
                    whereStreetPart.append("\"%");
                    whereStreetPart.append(filter[i].replace("\"", "\"\""));
                    whereStreetPart.append("%\"");
                } else {
                    whereStreetPart = new StringBuilder();
                    whereStreetPart.append("s.upper_name");
                    whereStreetPart.append(" LIKE \"%");
                    whereStreetPart.append(filter[i].replace("\"", "\"\""));
                    whereStreetPart.append("%\"");
                }
            }
        }
        if (!TextUtils.isEmpty(addressFilter.getHouse())) {
            whereHousePart.append(" AND ");
            whereHousePart.append("s.upper_name");
            whereHousePart.append(" LIKE \"%");
            whereHousePart.append(addressFilter.getHouse().replace("\"", "\"\""));
            whereHousePart.append("%\"");
        }
        String tmp = "WHERE %1$s%2$s";
        return String.format(tmp, whereStreetPart, whereHousePart);
    }
}
