/*
 * Splits free-text addresses into city, street, house number and a trailing suffix called the
 * part, using regular expressions and the user's city names. parseAddress drives the work.
 * extractStreet first takes the suffix off the end. The rest goes through replaceNonAlphanumeric,
 * separateLetterDigit, splitLeadingNumber and removeIgnoredWords, and splitTokens then cuts it
 * into words that are sorted into house, city or street. The shared cityNamesPattern is built by
 * compileCityPattern when the class loads and again whenever it is called, and createPatternSet
 * captures whichever pattern is current at that moment. The public extract methods each run a full
 * parse.
 */
package address.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import address.model.HeuristicAddress;
import app.address2.AddressItem;
import app.events.VirtualServiceManager;
import app.rx.schedulers.DebugLogger;
import app.util.StringUtils;
import city.City;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class AddressParser {

    /**
     * Matches a token that splitTokens joined with '*': digits, then '*', then optional letters,
     * such as "3*Linden" or "12*".
     */
    private static final Pattern starPattern =
            Pattern.compile("[0-9]+\\*[A-Za-z\u0430-\u044f\u0410-\u042f]*");
    /**
     * A house token is digits with at most one letter after them. Group 1 holds only the digits,
     * so "17b" yields "17".
     */
    static final Pattern housePattern = Pattern.compile("(\\d+)[A-Za-z\u0430-\u044f\u0410-\u042f]?");
    /**
     * Matches any character outside the ASCII letters, the listed letter ranges and ASCII digits.
     * It is stripped from house and city values.
     */
    private static final Pattern nonWordPattern = Pattern.compile("[^A-Za-z\u0430-\u044f\u0410-\u042f0-9]");
    private static final Pattern emptyParensPattern = Pattern.compile("\\(\\)");
    /**
     * Matches two leading numbers, as in "12 5 Oak": group 1 is the first number with its space,
     * group 2 is everything after it.
     */
    private static final Pattern leadingNumberPattern = Pattern.compile("^(\\d+\\s)(\\d+.*)");
    /**
     * Matches a number, one space, then a word, such as "3 Linden". splitTokens tests it against a
     * whole pair of adjacent tokens.
     */
    static final Pattern numberWordPattern = Pattern.compile("[0-9]+ [A-Za-z\u0430-\u044f\u0410-\u042f]+");
    private static final Pattern startsWithDigitPattern = Pattern.compile("^\\d+.*");
    private static final Pattern containsDigitPattern = Pattern.compile(".*\\d+.*$");
    /**
     * This and the next patterns are the suffix forms extractStreet tries. This one captures
     * letters right after a digit or space, so "Oak 17b" gives "b".
     */
    private static final Pattern trailingWordPattern = Pattern.compile(".*(?<=\\d|\\s)(\\p{L}+)$");
    /**
     * Captures a slash or backslash plus letters right after a digit, so "Oak 17/b" gives "/b".
     */
    private static final Pattern slashWordPattern = Pattern.compile(".*(?<=\\d)([\\\\/]\\p{L}+)$");
    /**
     * Captures non-digits then digits right after a digit, so "Oak 17k3" gives "k3".
     */
    private static final Pattern digitsAfterWordPattern = Pattern.compile(".*(?<=\\d)(\\D+\\d+)$");
    /**
     * Matches text ending in a non-digit followed by digits. Group 1 keeps everything up to and
     * including that non-digit, so "Elm Road 9" gives "Elm Road ", which the caller trims.
     */
    private static final Pattern trailingDigitsPattern = Pattern.compile("(.*\\D)\\d+$");
    /**
     * Captures two whitespace-separated numbers at the end, starting after a digit or space. The
     * lazy prefix makes the capture start as early as allowed, so "Oak 17 3" gives "17 3".
     */
    private static final Pattern trailingNumberPairPattern = Pattern.compile(".*?(?<=\\d|\\s)(\\d+\\s+\\d+)$");
    /**
     * Holds upper-case city names joined by '|'. compileCityPattern rebuilds it, and callers
     * receive it through createPatternSet.
     */
    private static Pattern cityNamesPattern;

    static {
        // Building the pattern at class load reads VirtualServiceManager and SearchSettings.
        AddressParser.compileCityPattern();
    }

    /**
     * The set holds the pattern objects current at this call, so a later compileCityPattern does
     * not change a set that already exists.
     */
    static PatternSet createPatternSet() {
        return new PatternSet(housePattern, cityNamesPattern, starPattern);
    }

    /**
     * parseAddress reads only these three patterns, so a set holding a different city pattern
     * changes which tokens count as cities.
     */
    static class PatternSet {
        Pattern housePattern;
        Pattern cityNamesPattern;
        Pattern starPattern;

        PatternSet(Pattern housePattern, Pattern cityNamesPattern, Pattern starPattern) {
            this.housePattern = housePattern;
            this.cityNamesPattern = cityNamesPattern;
            this.starPattern = starPattern;
        }
    }

    /**
     * Returns an empty HeuristicAddress when address or patterns is null. Otherwise it cuts off
     * the suffix, normalizes and tokenizes the rest, and turns each token into the house, the city
     * or part of the street. Fallbacks then fill empty fields: the city argument as city, the city
     * as street, and the suffix as house. With no city names or ignored words involved, "3 Linden
     * 7" gives street "3 Linden" and house "7".
     */
    static HeuristicAddress parseAddress(String address, PatternSet patterns, String city) {
        HeuristicAddress heuristicAddress = new HeuristicAddress();
        if (address != null && patterns != null) {
            // extractStreet here returns the trailing suffix, not the street, and that value is
            // stored as the part.
            heuristicAddress.setPart(AddressParser.extractStreet(address, patterns.cityNamesPattern));
            String text = heuristicAddress.getPart();
            // The suffix is removed before tokenizing so it is not read again as a street word. An
            // empty suffix leaves the address unchanged.
            String withoutPart = !TextUtils.isEmpty(text)
                    ? StringUtils.replaceFirst2(address, heuristicAddress.getPart(), "")
                    : address;
            // The order matters. Punctuation becomes spaces first, so "Oak-17" becomes "Oak 17"
            // and no extra split is needed. Next, splitLeadingNumber turns "12Oak" into "12 Oak",
            // and ignored words are dropped last, once they stand as separate words.
            String normalized = AddressParser.removeIgnoredWords(
                    AddressParser.splitLeadingNumber(
                            AddressParser.separateLetterDigit(
                                    AddressParser.replaceNonAlphanumeric(withoutPart))));
            String[] tokens = AddressParser.splitTokens(normalized, patterns.cityNamesPattern);
            for (String token : tokens) {
                String street;
                if (token.isEmpty()) continue;
                // A lone token is never taken as house or city, so "17" on its own ends up as
                // street "17"; the trailing-number step leaves it alone because no non-digit
                // precedes it.
                if (tokens.length > 1) {
                    Matcher matcher = patterns.housePattern.matcher(token);
                    // Only the first house-like token becomes the house. Any later one falls
                    // through and is added to the street.
                    if (matcher.matches() && TextUtils.isEmpty(heuristicAddress.getHouse())) {
                        String house = matcher.group(1);
                        if (house != null) {
                            heuristicAddress.setHouse(nonWordPattern.matcher(house).replaceAll(""));
                        }
                        continue;
                    }
                    // The pattern names are upper case, so the token is upper-cased before
                    // matching. Only the first matching token becomes the city; later ones join
                    // the street.
                    if (patterns.cityNamesPattern.matcher(token.toUpperCase()).matches()
                            && TextUtils.isEmpty(heuristicAddress.getCity())) {
                        heuristicAddress.setCity(nonWordPattern.matcher(token).replaceAll(""));
                        continue;
                    }
                }
                // A '*'-joined token replaces whatever street has been collected so far, with '*'
                // turned back into a space. Plain tokens are appended after a space.
                if (patterns.starPattern.matcher(token).matches()) {
                    street = token.replace("*", " ");
                } else {
                    if (TextUtils.isEmpty(heuristicAddress.getStreet())) {
                        street = token;
                    } else {
                        street = heuristicAddress.getStreet() + " " + token;
                    }
                }
                heuristicAddress.setStreet(street);
            }
            // A number was found but nothing went to the street, so the number is used as the
            // street and the house is cleared.
            if (!TextUtils.isEmpty(heuristicAddress.getHouse()) && TextUtils.isEmpty(heuristicAddress.getStreet())) {
                heuristicAddress.setStreet(heuristicAddress.getHouse());
                heuristicAddress.setHouse(null);
            }
            // Only a city found in the text overrides the city argument. A null argument leaves
            // the city null.
            if (TextUtils.isEmpty(heuristicAddress.getCity())) {
                heuristicAddress.setCity(city);
            }
            // With no street at all, the city name is used as the street, so text that names only
            // a city still yields a street value.
            if (!TextUtils.isEmpty(heuristicAddress.getCity()) && TextUtils.isEmpty(heuristicAddress.getStreet())) {
                heuristicAddress.setStreet(heuristicAddress.getCity());
            }
            // The message lists city, street, house and part through the positional arguments %1$s
            // to %4$s.
            String message = String.format(
                    "\u0421\u0442\u0440\u043e\u043a\u0430 \u0440\u0430\u0437\u043e\u0431\u0440\u0430\u043d\u0430 \u043f\u043e \u0442\u043e\u043a\u0435\u043d\u0430\u043c, \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442: \u0433\u043e\u0440\u043e\u0434 %1$s, \u0443\u043b\u0438\u0446\u0430 %2$s, \u0434\u043e\u043c %3$s %4$s",
                    heuristicAddress.getCity(),
                    heuristicAddress.getStreet(),
                    heuristicAddress.getHouse(),
                    heuristicAddress.getPart());
            DebugLogger.getInstance().debugWithTag(AddressParser.class, "SMATR_SEARCH", message);
            // A trailing number after other text is dropped, so "Oak 17" becomes "Oak".
            if (heuristicAddress.getStreet() != null) {
                Matcher matcher = AddressParser.trailingDigitsPattern.matcher(heuristicAddress.getStreet());
                if (matcher.matches() && matcher.group(1) != null) {
                    heuristicAddress.setStreet(matcher.group(1).trim());
                }
            }
            // The suffix stays as the part only when a house was found. Otherwise it becomes the
            // house and the part is cleared.
            if (heuristicAddress.getPart() != null && !heuristicAddress.getPart().isEmpty()) {
                if (heuristicAddress.getHouse() == null || heuristicAddress.getHouse().isEmpty()) {
                    heuristicAddress.setHouse(heuristicAddress.getPart());
                    heuristicAddress.setPart(null);
                }
            }
        }
        return heuristicAddress;
    }

    // Drops city-name tokens and leading digits, then returns the trailing suffix
    // (letters, a number pair, a word with digits or a slash part) if any.
    static String extractStreet(String address, Pattern cityPattern) {
        String filtered;
        String withoutLeadingDigits;
        // Empty text or a null pattern gives "", which parseAddress treats as no suffix.
        if (TextUtils.isEmpty(address) || cityPattern == null) {
            return "";
        }
        // compileCityPattern joins names with '|', so splitting the pattern's source text recovers
        // the upper-case names for a per-token check.
        List<String> cityNames = Arrays.asList(cityPattern.toString().split("\\|"));
        StringTokenizer tokenizer = new StringTokenizer(address);
        StringBuilder builder = new StringBuilder();
        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken();
            if (AddressSorter.containsIgnoreCase(cityNames, token)) continue;
            builder.append(token);
            builder.append(" ");
        }
        filtered = builder.toString().trim();
        Matcher matcher = startsWithDigitPattern.matcher(filtered);
        // Only the first run of digits is skipped. Once a non-digit has been copied, every later
        // character is kept, so "12 Oak 5" becomes "Oak 5".
        if (matcher.matches()) {
            StringBuilder trimmedBuilder = new StringBuilder();
            int length = filtered.length();
            boolean digitsSkipped = false;
            int index = 0;
            while (index < length) {
                if (!(digitsSkipped || !Character.isDigit(filtered.charAt(index)))) {
                    ++index;
                    continue;
                }
                trimmedBuilder.append(filtered.charAt(index));
                digitsSkipped = true;
                ++index;
            }
            withoutLeadingDigits = trimmedBuilder.toString().trim();
        } else {
            // A null value means the filtered text is used unchanged in the checks below.
            withoutLeadingDigits = null;
        }
        // Text without any digit has no suffix, so "Oak Road" returns "" at once.
        if (!containsDigitPattern.matcher(withoutLeadingDigits != null ? withoutLeadingDigits : filtered).matches()) {
            return "";
        }
        // The four patterns are tried in a fixed order and the first match wins. A trailing run of
        // letters is preferred over the number, digit-word and slash forms.
        Matcher wordMatcher = trailingWordPattern.matcher(withoutLeadingDigits != null ? withoutLeadingDigits : filtered);
        if (wordMatcher.find() && wordMatcher.group(1) != null) {
            return wordMatcher.group(1).replaceAll(" ", "");
        }
        Matcher pairMatcher = trailingNumberPairPattern.matcher(withoutLeadingDigits != null ? withoutLeadingDigits : filtered);
        if (pairMatcher.find() && pairMatcher.group(1) != null) {
            return pairMatcher.group(1).trim();
        }
        Matcher digitsMatcher = digitsAfterWordPattern.matcher(withoutLeadingDigits != null ? withoutLeadingDigits : filtered);
        if (digitsMatcher.find() && digitsMatcher.group(1) != null) {
            return digitsMatcher.group(1).trim();
        }
        Matcher slashMatcher = slashWordPattern.matcher(withoutLeadingDigits != null ? withoutLeadingDigits : filtered);
        if (slashMatcher.find() && slashMatcher.group(1) != null) {
            return slashMatcher.group(1).replaceAll(" ", "");
        }
        return "";
    }

    /**
     * Whether items hold searchText, trimmed, ignoring case. It lives here, not in AddressSorter:
     * AddressSorter's static setup calls collectCityNames, so this class's static setup must not
     * call into AddressSorter, or two threads that start one class each wait for each other forever.
     */
    static boolean containsIgnoreCase(List<String> items, String searchText) {
        if (items != null && searchText != null && !searchText.isEmpty()) {
            for (String city : items) {
                // Only searchText is trimmed: "oak " matches the item "Oak", but an item " Oak"
                // would not match "oak".
                if (city != null && city.equalsIgnoreCase(searchText.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Selected city names come first, exactly as given. The active city and then each priority
     * name are added only when not already present, ignoring case, and null priority names are
     * skipped.
     */
    static ArrayList<String> collectCityNames() {
        ArrayList<String> cityNames = new ArrayList<>();
        List<City> selectedCities = VirtualServiceManager.getInstance().getSelectedAddresses(true);
        for (City city : selectedCities) {
            cityNames.add(city.getName());
        }
        City city = VirtualServiceManager.getInstance().getActiveAddress();
        String activeName = null;
        if (city != null) {
            activeName = city.getName();
        }
        if (activeName != null && !containsIgnoreCase(cityNames, activeName)) {
            cityNames.add(activeName);
        }
        ArrayList<String> priorityCities = SearchSettings.getPriorityCityList();
        for (String name : priorityCities) {
            if (containsIgnoreCase(cityNames, name) || name == null) continue;
            cityNames.add(name);
        }
        return cityNames;
    }

    /**
     * Both comparators sort the longest name first by subtracting the first length from the
     * second, so "Springfield" (11) sorts before "Oak" (3).
     */
    private static Comparator<String> stringLengthComparator() {
        return (first, second) -> AddressParser.compareByLength(first, second);
    }

    private static Comparator<City> cityLengthComparator() {
        return (first, second) -> AddressParser.compareCityByLength(first, second);
    }

    private static int compareByLength(String first, String second) {
        return second.length() - first.length();
    }

    private static int compareCityByLength(City first, City second) {
        return second.getName().length() - first.getName().length();
    }

    // Inserts a space after a leading run of digits.
    static String splitLeadingNumber(String text) {
        if (text != null && !text.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder(text);
            boolean inDigits = true;
            int digitCount = 0;
            while (inDigits && digitCount < stringBuilder.length()) {
                char c = stringBuilder.charAt(digitCount);
                if (Character.isDigit(c)) {
                    ++digitCount;
                    continue;
                }
                inDigits = false;
            }
            // No space is added when the text is all digits, because the loop ends with inDigits
            // still true, or when a space already follows. "12Oak" becomes "12 Oak", while "12"
            // and "12 Oak" stay as they are.
            if (digitCount > 0 && !inDigits && stringBuilder.charAt(digitCount) != ' ') {
                stringBuilder.insert(digitCount, ' ');
            }
            return stringBuilder.toString();
        }
        return "";
    }

    // Splits the address into words; a leading number pair or a "number word" pair is joined with '*'.
    static String[] splitTokens(String address, Pattern cityRegex) {
        Matcher matcher = leadingNumberPattern.matcher(address);
        // With two leading numbers, the first becomes one '*' token and the rest is split on
        // single spaces, so "12 5 Oak" gives "12*", "5" and "Oak".
        if (matcher.matches()) {
            String prefix = matcher.group(1);
            String rest = matcher.group(2);
            String[] restTokens = rest != null ? rest.split(" ") : new String[0];
            String[] tokens = new String[restTokens.length + 1];
            tokens[0] = prefix != null ? prefix.replaceAll(" ", "*") : "";
            System.arraycopy(restTokens, 0, tokens, 1, restTokens.length);
            return tokens;
        }
        String[] tokens = address.split(" ");
        List<String> cityNames = Arrays.asList(cityRegex.toString().split("\\|"));
        int index = 0;
        while (index < tokens.length) {
            String pair;
            // A pair is skipped at the last token or when either word is a city name, so a number
            // before a city stays a separate token.
            if (tokens[index] == null || index >= tokens.length - 1
                    || AddressSorter.containsIgnoreCase(cityNames, tokens[index])
                    || AddressSorter.containsIgnoreCase(cityNames, tokens[index + 1])) {
                ++index;
                continue;
            }
            pair = tokens[index] + " " + tokens[index + 1];
            Matcher pairMatcher = numberWordPattern.matcher(pair);
            if (pairMatcher.matches()) {
                // Only the first qualifying pair is joined. String.replace acts on every copy of
                // that pair text in the address before the split.
                return address.replace(pair, pair.replace(" ", "*")).split(" ");
            }
            ++index;
        }
        return tokens;
    }

    /**
     * word is used as a regular expression. Any "()" left empty afterwards is removed too, so
     * removing "st" from "Oak (st)" gives "Oak ".
     */
    static String removeWord(String text, String word) {
        if (TextUtils.isEmpty(word)) {
            return text;
        }
        String result = text.replaceAll(word, "");
        Matcher matcher = emptyParensPattern.matcher(result);
        return matcher.replaceAll("");
    }

    /**
     * Words come from the ignoredWords string-array resource and are applied as case-insensitive
     * regular expressions with an optional trailing dot. A word starting with '-' is cut wherever
     * it appears. Any other word is cut only as a whole word between spaces or text edges,
     * replaced by one space, and the text is trimmed. An invalid expression is logged and the text
     * is returned as the earlier words left it. Null or empty text comes back unchanged.
     */
    public static String removeIgnoredWords(String text) {
        try {
            String[] ignoredWords = TaxophoneApplication.instance().getResources().getStringArray(R.array.ignoredWords);
            if (ignoredWords.length > 0 && text != null && !text.equals("")) {
                for (String word : ignoredWords) {
                    if (word.startsWith("-")) {
                        text = text.replaceAll("(?i)" + word + "\\.?", "");
                        continue;
                    }
                    text = text.replaceAll("( |^)(?i)" + word + "\\.?( |$)", " ");
                    text = text.trim();
                }
            }
        } catch (PatternSyntaxException exception) {
            DebugLogger.getInstance().logException(exception);
        }
        return text;
    }

    // Inserts a space before a digit that follows a letter; the whole text is scanned.
    static String separateLetterDigit(String text) {
        if (text != null && !text.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder(text);
            int length = stringBuilder.length();
            // The loop bound grows with each insert, so every character is scanned. For example,
            // "ab1c2" becomes "ab 1c 2".
            for (int i = 1; i < length; ++i) {
                // A space is inserted only where a digit follows a character that is neither a
                // space nor a digit, so runs of digits stay whole.
                if (!Character.isDigit(stringBuilder.charAt(i)) || stringBuilder.charAt(i - 1) == ' ' || Character.isDigit(stringBuilder.charAt(i - 1))) continue;
                stringBuilder.insert(i, ' ');
                ++length;
            }
            return stringBuilder.toString();
        }
        return "";
    }

    /**
     * Each character that Character does not treat as a letter or digit becomes one space, keeping
     * length and positions, so "Oak-17," gives "Oak 17 ".
     */
    static String replaceNonAlphanumeric(String text) {
        StringBuilder stringBuilder = new StringBuilder(text);
        for (int i = 0; i < stringBuilder.length(); ++i) {
            if (Character.isLetterOrDigit(stringBuilder.charAt(i))) continue;
            stringBuilder.replace(i, i + 1, " ");
        }
        return stringBuilder.toString();
    }

    /**
     * Rebuilds the shared pattern from collectCityNames. Sets made earlier by createPatternSet
     * keep the old pattern. parseAddress uses matches(), so a city token must equal one whole
     * alternative.
     */
    public static void compileCityPattern() {
        ArrayList<String> cityNames = AddressParser.collectCityNames();
        cityNamesPattern = Pattern.compile(TextUtils.join("|", cityNames).toUpperCase());
    }

    /**
     * Returns the first selected city name, longest first, that AddressItem.isSameAddress accepts
     * for text. Failing that, it returns the first such priority name, or null. Both lists are
     * sorted in place before the scan, and empty names are skipped.
     */
    public static String findCityName(String text) {
        List<City> cities = VirtualServiceManager.getInstance().getSelectedAddresses(true);
        Collections.sort(cities, AddressParser.cityLengthComparator());
        for (City city : cities) {
            if (TextUtils.isEmpty(city.getName()) || !AddressItem.isSameAddress(text, city.getName())) continue;
            return city.getName();
        }
        ArrayList<String> priorityCities = SearchSettings.getPriorityCityList();
        Collections.sort(priorityCities, AddressParser.stringLengthComparator());
        for (String name : priorityCities) {
            if (TextUtils.isEmpty(name) || !AddressItem.isSameAddress(text, name)) continue;
            return name;
        }
        return null;
    }

    /**
     * The text as the parser sees it: punctuation to spaces, letters and digits apart, leading
     * numbers split and ignored words dropped.
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        // These are the same steps, in the same order, that parseAddress applies after cutting off
        // the suffix.
        return removeIgnoredWords(splitLeadingNumber(separateLetterDigit(replaceNonAlphanumeric(text))));
    }

    /**
     * No default city is passed, so the city is whatever the text names, or null.
     */
    private static HeuristicAddress parse(String address) {
        if (cityNamesPattern == null) {
            compileCityPattern();
        }
        return parseAddress(address, createPatternSet(), null);
    }

    /** The street part of a free-text address, or null. */
    public static String extractStreet(String address) {
        // Each extract call runs a full parse, so asking for both street and house parses the text
        // twice.
        return parse(address).getStreet();
    }

    /** The house number of a free-text address, or null. */
    public static String extractHouseNumber(String address) {
        return parse(address).getHouse();
    }

    /** The localized word that introduces the city in a geocoder's address text. */
    public static String getCityPrefix() {
        return TaxophoneApplication.instance().getString(R.string.city_prefix);
    }

    /**
     * Prefers the active city, then the first selected city. Returns "" when neither exists or the
     * first entry is null.
     */
    public static String getCurrentCityName() {
        City city = VirtualServiceManager.getInstance().getActiveAddress();
        if (city != null) {
            return city.getName();
        }
        List<City> cities = VirtualServiceManager.getInstance().getSelectedAddresses(true);
        if (cities.size() > 0) {
            City first = cities.get(0);
            return first != null ? first.getName() : "";
        }
        return "";
    }

    /**
     * Reads only the text after the first comma and normalizes it without splitLeadingNumber.
     * Returns its first piece split by AddressSorter.spacePattern, trimmed. Returns null when the
     * address is null or has no comma.
     */
    public static String extractCity(String address) {
        if (address != null) {
            int commaIndex = address.indexOf(",");
            if (commaIndex != -1) {
                String afterComma = address.substring(commaIndex + 1);
                afterComma = AddressParser.replaceNonAlphanumeric(afterComma);
                afterComma = AddressParser.separateLetterDigit(afterComma);
                afterComma = AddressParser.removeIgnoredWords(afterComma);
                return AddressSorter.spacePattern.split(afterComma, 0)[0].trim();
            }
        }
        return null;
    }
}
