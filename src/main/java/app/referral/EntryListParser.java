/*
 * Turns a set of JSON strings into a list of PromoCode objects. It skips null or empty strings,
 * strings for which fromJson returns null, and entries equal to one already kept, then sorts by
 * position because set iteration order is arbitrary; an empty set yields an empty list.
 */
package app.referral;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import promocode.PromoCode;

public class EntryListParser {

    public List<PromoCode> parseEntries(Set<String> items, Gson gson) {
        List<PromoCode> entries = new ArrayList<>();
        if (!items.isEmpty()) {
            for (String item : items) {
                if (item == null || item.isEmpty()) {
                    continue;
                }
                PromoCode code = PromoCode.fromJson(item, gson);
                if (code == null || entries.contains(code)) {
                    continue;
                }
                entries.add(code);
            }
        }
        Collections.sort(entries, PromoCode.byPosition());
        return entries;
    }

}
