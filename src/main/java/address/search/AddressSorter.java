/*
 * Filters, ranks and trims lists of suggested addresses for a search query. loadSettings reads the
 * filter flags and two city lists into static fields, once when the class loads and again on each
 * later call; every filter and comparator reads those fields, so settings changes take effect only
 * after a reload. The filter methods each build a new list, though several return their input list
 * itself when their filter does not apply. createComparator computes the query-derived values once
 * and returns a comparator that hands each pair to compareAddresses. That method ranks through a
 * chain of tie-breaking stages and caches derived strings in each address's sortInfo, so later
 * comparisons reuse them.
 */
package address.search;

import android.location.Location;
import android.text.TextUtils;

import order.OrderManager;

import features.AddressFeatureFlags;

import app.events.VirtualServiceManager;

import app.location.nearby.LocationState;

import app.rx.schedulers.DebugLogger;

import app.util.GeoUtils;
import app.util.Locatable;
import app.util.MathUtils;
import app.util.Titled;

import geo.LatLng2;

import city.City;

import address.model.HeuristicAddress;
import address.model.LocationPoint;
import address.model.StructuredAddress;
import address.model.SuggestedAddress;
import address.model.SuggestedAddressAllaLin;

import map.MapServiceHelper;

import order_map.PinType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Класс предназначеный для сортировки адресов.<br/><br/>
 */
public class AddressSorter {

	private static final Pattern ILLEGAL_CHARS_PATTERN = Pattern.compile("[^\\p{Alnum}\\s-]");					//Недопустимые символы
	private static final Pattern multiSpacePattern = Pattern.compile("\\s{2,}");									//Два и более пробела
	private static final Pattern lowerUpperPattern = Pattern.compile("^(\\p{Ll}+)(\\p{Lu}+.*)$");					//Слова с маленькой бувлы + Слова с большой буквы
	//Паттерн описывает начало строки до первой последовательности цифр.<br/>
	// Группа Group.1 - первая группа в скобках содержит часть строки перед цифрами.
	private static final Pattern trailingDigitsPattern = Pattern.compile("^(.+?)[\\d]+");
	/**
	 * Splits on every character that is not a word character, cutting the query and titles into
	 * words.
	 */
	private static final Pattern nonWordPattern = Pattern.compile("[\\W]");
	/** Паттерн для разделения слов */
	static final Pattern spacePattern = Pattern.compile(" ");

	/** Флаг привязки к выбранному городу */
	private static boolean cityFilterOn;
	/** Флаг строгого поиска в Google */
	private static boolean nameFilterOn;
	/** Флаг пропуска нераспознанных адресов в режиме excluded */
	private static boolean preferredFilterOn;
	/** Флаг пропуска нераспознанных адресов вне режима excluded */
	private static boolean excludeFilterOn;
	/** Флаг пропуска адресов с пустым заголовком */
	private static boolean titleFilterOn;
	/** Текущий список городов */
	private static ArrayList<String> cityNames;
	/** Текущий список городов и областей */
	private static ArrayList<String> stopWords;

	static {
		// Runs once when the class is first used, so the static methods see initialised flags and
		// lists; without it cityNames would be null and filterAddresses would throw on it.
		loadSettings();
	}

	/** Обновляет настройки сортировщика */
	public static void loadSettings() {
		// Re-reads all five flags and both lists, and nothing else in this class refreshes them.
		// stopWords comes from AddressParser.collectCityNames; it is used to drop city words from
		// search text and to decide which history entries are kept.
		AddressSorter.cityFilterOn = SearchSettings.isFilterAddressesBySelectedCity();
		AddressSorter.nameFilterOn = SearchSettings.isStrictSearchInGoogle();
		AddressSorter.preferredFilterOn = AddressFeatureFlags.isPreferredFilterOn();
		AddressSorter.excludeFilterOn = AddressFeatureFlags.isExcludeFilterOn();
		AddressSorter.titleFilterOn = AddressFeatureFlags.isTitleFilterOn();
		AddressSorter.cityNames = loadCityNames();
		AddressSorter.stopWords = AddressParser.collectCityNames();
	}

	/**
	 * An address passes at once if it has a location, or if suggested is true, even when location
	 * is null. Otherwise the result is a flag lookup: preferredFilterOn when excluded is true,
	 * excludeFilterOn when it is false. For example, an address with no coordinates, not suggested
	 * and with excluded false passes only if excludeFilterOn is set.
	 */
	public static boolean passesFilter(Locatable location, boolean excluded, boolean suggested) {
		boolean result = false;

		if (location != null && location.hasLocation() || suggested) {
			result = true;
		} else {
			if (excluded) {
				if (preferredFilterOn) {
					result = true;
				}
			} else {
				if (excludeFilterOn) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Проверяет, проходит ли адрес фильтр пустого заголовка
	 */
	public static boolean passesTitleFilter(Titled titled, boolean testGPS) {
		boolean result = false;

		// When testGPS is false, a null or empty title always passes; when it is true, such a
		// title passes only if titleFilterOn is set. A non-empty title always passes.
		if (titled == null || TextUtils.isEmpty(titled.getTitle())) {
			if (testGPS) {
				result = titleFilterOn;
			} else {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Orders two uppercase city names for buildSuggestions. It uses four stages, each consulted
	 * only while the previous one gave 0: a match with the city parsed from the query, a match
	 * with the active city, position in preferredCities, then case-insensitive alphabetical order.
	 * A negative result puts key1 first.
	 */
	private static int compareNameCandidates(HeuristicAddress heuristicAddress,
	                                         City activeCity,
	                                         ArrayList<String> preferredCities,
	                                         String key1,
	                                         String key2) {
		//Вычисляем приоритет наименований
		int result = 0;
		if (heuristicAddress != null) {
				if (heuristicAddress.getCity() != null && !heuristicAddress.getCity().equals("")) {
					if (key1.equalsIgnoreCase(heuristicAddress.getCity())) {
						result = -1;
					} else{
						result = 0;
					}
					if (key2.equalsIgnoreCase(heuristicAddress.getCity())) {
						result = 1;
					}

				}
		}

		//Сравниваем с активным городом
		if (result == 0) {
			// Compared ignoring case, so an uppercase key still matches a mixed-case city name.
			if (activeCity != null && activeCity.getName() != null) {
				if (key1.equalsIgnoreCase(activeCity.getName())) {
					result = -1;
				}
				if (key2.equalsIgnoreCase(activeCity.getName())) {
					result = 1;
				}
			}
		}

		//Для того, чтобы сортировка строилась в определенном порядке учтем также приоритет городов в настройках
		if (result == 0) {
			if (preferredCities.size() > 0) {
				// indexOf is case-sensitive; this works because buildSuggestions passes uppercased
				// keys and an uppercased preferred list. A listed name beats an unlisted one, and
				// a lower index wins. For example, with the list [B, A], comparing A (index 1)
				// with B (index 0) gives 1, so B sorts first.
				int index1 = preferredCities.indexOf(key1);
				int index2 = preferredCities.indexOf(key2);
				if (index1 == -1 && index2 != -1) {
					result = 1;
				} else if (index1 != -1 && index2 == -1) {
					result = -1;
				} else if (index1 > index2) {
					result = 1;
				} else if (index2 > index1) {
					result = -1;
				}
			}
		}

		//В противном случае сравним в лоб
		if (result == 0) {
			result = key1.compareToIgnoreCase(key2);
		}

		return result;
	}

	/**
	 * Ranks address1 against address2, and a negative result puts address1 first. Stages run in
	 * order, and each runs only while the result is still 0. createComparator passes these values:
	 * searchText is the uppercased extracted term, searchString the raw query, normalizedText the
	 * lowercased normalized query and upperCase that text in upper case.
	 */
	private static int compareAddresses(String searchText,
		                                ArrayList<String> orderedCities,
		                                String searchString,
		                                String normalizedText,
		                                String upperCase,
		                                Location currentLocation, String[] words,
		                                SuggestedAddress address1, SuggestedAddress address2) {
		int result = 0;

		//Прерываем сортировку при включенном ночном режиме
		if (MapServiceHelper.getInstance().isNightMode()) {
			throw new SearchCanceledException();
		}

		// sortInfo is a per-address cache of derived values. It is created lazily and stays on the
		// address, so values stored here are not recomputed if the address's title or city change
		// later.
		if (address1.sortInfo == null) {
			address1.sortInfo = new SuggestedAddress.AddressDetails();
		}

		if (address2.sortInfo == null) {
			address2.sortInfo = new SuggestedAddress.AddressDetails();
		}

		//Сравнение по вхождению заданной последовательности символов в начале адреса
		if (!nameFilterOn) {
			if (address1.sortInfo.street == null) {
				address1.sortInfo.street = normalizeText(address1.getTitle()).toUpperCase().trim();
			}
			if (address2.sortInfo.street == null) {
				address2.sortInfo.street = normalizeText(address2.getTitle()).toUpperCase().trim();
			}
			if (address1.sortInfo.street.startsWith(searchText) && !address2.sortInfo.street.startsWith(searchText)) {
				result = -1;
			} else if (!address1.sortInfo.street.startsWith(searchText) && address2.sortInfo
					.street.startsWith(searchText)) {
				result = 1;
			}
			//Сравнение по вхождению заданной последовательности символов в адресе
			if (result == 0) {
				if (address1.sortInfo.street.contains(searchText) && !address2.sortInfo.street.contains(searchText)) {
					result = -1;
				} else if (!address1.sortInfo.street.contains(searchText) && address2.sortInfo.street.contains
					(searchText)) {
					result = 1;
				}
			}
		}
		//Сравнение по местоположению объекта
		if (result == 0) {
			// sortInfo.subtitle caches the display text with ignored words removed. The city
			// comparison runs only when both subtitles are non-empty. buildSearchKey later reuses
			// this cached value as the first part of the key.
			if (address1.sortInfo.subtitle == null) {
				address1.sortInfo.subtitle = AddressParser.removeIgnoredWords(address1.getDisplayText());
			}
			if (address2.sortInfo.subtitle == null) {
				address2.sortInfo.subtitle = AddressParser.removeIgnoredWords(address2.getDisplayText());
			}
			if (address1.sortInfo.subtitle != null && !address1.sortInfo.subtitle.isEmpty() &&
					address2.sortInfo.subtitle != null && !address2.sortInfo.subtitle.isEmpty()) {
				result = compareByCity(orderedCities, address1, address2);
			}
		}
		//Сравнение по вхождению заданной последовательности символов, введенных пользователем
		if (result == 0 && searchString != null && !searchString.isEmpty()) {
			// sortInfo.city caches the key in the order subtitle, house, city, lowercased. An
			// address whose whole key equals the normalized query wins.
			if (address1.sortInfo.city == null) {
				address1.sortInfo.city = buildSearchKey(address1, false);
			}
			if (address2.sortInfo.city == null) {
				address2.sortInfo.city = buildSearchKey(address2, false);
			}
			if (address1.sortInfo.city.equals(normalizedText) && !address2.sortInfo.city.equals(normalizedText)) {
				result = -1;
			} else if (!address1.sortInfo.city.equals(normalizedText) && address2.sortInfo.city.equals(normalizedText)) {
				result = 1;
			}
			if (result == 0) {
				// sortInfo.house caches the city-first order of the same parts, so a query typed
				// as city, street, house can also match exactly.
				if (address1.sortInfo.house == null) {
					address1.sortInfo.house = buildSearchKey(address1, true);
				}
				if (address2.sortInfo.house == null) {
					address2.sortInfo.house = buildSearchKey(address2, true);
				}
				if (address1.sortInfo.house.equals(normalizedText) && !address2.sortInfo.house.equals(normalizedText)) {
					result = -1;
				} else if (!address1.sortInfo.house.equals(normalizedText) && address2.sortInfo.house.equals
					(normalizedText)) {
					result = 1;
				}
			}
			// Filled here too, because the prefix stage above is skipped when nameFilterOn is set
			// and leaves street null.
			if (address1.sortInfo.street == null) {
				address1.sortInfo.street = normalizeText(address1.getTitle()).toUpperCase().trim();
			}
			if (address2.sortInfo.street == null) {
				address2.sortInfo.street = normalizeText(address2.getTitle()).toUpperCase().trim();
			}
			//Сравнение по вхождению последовательности символов, равной имени поиска
			if (result == 0) {
				// For two SuggestedAddressAllaLin entries, an exact title match wins only if that
				// entry is not of type STATION. When both titles match, a non-station beats a
				// station. Otherwise, two entries that both have a POI are ranked nearer first,
				// provided the current location is known and neither of its coordinates is 0.
				if (address1 instanceof SuggestedAddressAllaLin && address2 instanceof SuggestedAddressAllaLin) {
					//Для сравнения дадцгис адресов выполним дополнительные операции
					SuggestedAddressAllaLin address1DG = (SuggestedAddressAllaLin) address1;
					SuggestedAddressAllaLin address2DG = (SuggestedAddressAllaLin) address2;

					if (address1.sortInfo.street.equals(upperCase) &&
							!address2.sortInfo.street.equals(upperCase) &&
							address1DG.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType.STATION) {
						result = -1;
					}
					else if (!address1.sortInfo.street.equals(upperCase) && address2.sortInfo
							.street.equals(upperCase) &&
							address2DG.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType.STATION) {
						result = 1;
					} else if (address1.sortInfo.street.equals(upperCase) && address2.sortInfo.street.equals
						(upperCase)) {
						if (address1DG.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType
								.STATION &&
								address2DG.getAllaLinAddressType() == SuggestedAddressAllaLin.AllaLinAddressType
										.STATION) {
							result = -1;
						} else if (address1DG.getAllaLinAddressType() == SuggestedAddressAllaLin
								.AllaLinAddressType.STATION &&
								address2DG.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType
										.STATION) {
							result = 1;
						}
					} else if (address1DG.getPoi() != null && address2DG.getPoi() != null && currentLocation != null &&
							currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {
						// A distance of 0 means not yet computed. A real distance of exactly 0 is
						// therefore recomputed each time and, by the check below, leaves the pair
						// tied.
						address1.sortInfo.distance = (address1.sortInfo.distance == 0) ?
								GeoUtils.distance(currentLocation.getLatitude(), currentLocation.getLongitude(),
										address1.getLatitude(), address1.getLongitude()) : address1.sortInfo.distance;
						address2.sortInfo.distance = (address2.sortInfo.distance == 0) ?
								GeoUtils.distance(currentLocation.getLatitude(), currentLocation.getLongitude(),
										address2.getLatitude(), address2.getLongitude()) : address2.sortInfo.distance;
						if (address1.sortInfo.distance != 0 && address2.sortInfo.distance != 0) {
							if (address1.sortInfo.distance < address2.sortInfo.distance) {
								result = -1;
							} else if (address2.sortInfo.distance < address1.sortInfo.distance) {
								result = 1;
							}
						}
					}
				} else if (address1.sortInfo.street.equals(upperCase) && !address2.sortInfo.street.equals(upperCase)) {
					result = -1;
				} else if (!address1.sortInfo.street.equals(upperCase) && address2.sortInfo.street.equals(upperCase)) {
					result = 1;
				}
			}
			//Сравнение по ключу
			boolean address1Matches = false;
			boolean address2Matches = false;
			if (result == 0) {
				if (address1.sortInfo.tags == null) {
					address1.sortInfo.tags = spacePattern.split(address1.getTitle(), 0);
				}
				// Each address is tested against the raw searchString and against the normalized
				// upper-case text, so the two sides are checked symmetrically.
				for (String tag1 : address1.sortInfo.tags) {
					if (tag1 != null) {
						if (tag1.toUpperCase().startsWith(searchString.toUpperCase())) {
							address1Matches = true;
							break;
						}
					}
				}
				if (!address1Matches) {
					for (String tag1 : address1.sortInfo.tags) {
						if (tag1 != null) {
							if (tag1.toUpperCase().startsWith(upperCase)) {
								address1Matches = true;
								break;
							}
						}
					}
				}

				if (address2.sortInfo.tags == null) {
					address2.sortInfo.tags = spacePattern.split(address2.getTitle(), 0);
				}
				for (String tag2 : address2.sortInfo.tags) {
					if (tag2 != null) {
						if (tag2.toUpperCase().startsWith(searchString.toUpperCase()) ||
								tag2.toUpperCase().startsWith(upperCase)) {
							address2Matches = true;
							break;
						}

					}
				}
			}
			// If only one address matches, it wins. If both match, a STREET type beats any other
			// type, and between two non-street types a HOUSE type beats the rest.
			if (result == 0) {
				if (address1Matches && !address2Matches) {
					result = -1;
				} else if (!address1Matches && address2Matches) {
					result = 1;
				} else if (address1Matches && address2Matches) {
					//Сравнение по полноте типа адреса
					if (address1.getAddressType() == SuggestedAddress.AddressType.STREET && address2.getAddressType() !=
							SuggestedAddress.AddressType.STREET) {
						result = -1;
					} else if (address2.getAddressType() == SuggestedAddress.AddressType.STREET && address1
							.getAddressType() != SuggestedAddress.AddressType.STREET) {
						result = 1;
					} else if (address1.getAddressType() != SuggestedAddress.AddressType.STREET && address2
							.getAddressType() != SuggestedAddress.AddressType.STREET) {
						if (address1.getAddressType() == SuggestedAddress.AddressType.HOUSE && address2.getAddressType
							() != SuggestedAddress.AddressType.HOUSE) {
							result = -1;
						} else if (address2.getAddressType() == SuggestedAddress.AddressType.HOUSE && address1
								.getAddressType() != SuggestedAddress.AddressType.HOUSE) {
							result = 1;
						}
					}
				}

			}

			//Сравнение по позиции слов поиска в названии
			if (result == 0) {
				// sortInfo.categories caches the title up to the first '/', split on non-word
				// characters, so text after a slash never counts here.
				if (address1.sortInfo.categories == null) {
					String part = address1.getTitle();
					int index = part.indexOf("/");
					if (index != -1) {
						part = part.substring(0, index).trim();
					}
					address1.sortInfo.categories = nonWordPattern.split(part, 0);
				}
				if (address2.sortInfo.categories == null) {
					String part = address2.getTitle();
					int index = part.indexOf("/");
					if (index != -1) {
						part = part.substring(0, index).trim();
					}
					address2.sortInfo.categories = nonWordPattern.split(part, 0);
				}
				// Each query word found in both titles sets the result from its positions, and the
				// earlier position wins. The loop does not stop, so the last word whose positions
				// differ decides. For example, words [MAIN, ST] against 'Main St' and 'St Main':
				// MAIN gives -1, but ST then gives 1, so 'St Main' sorts first.
				for (String key : words) {
					Integer indexOfWordInAddress1 = indexOfWord(address1.sortInfo.categories, key);
					Integer indexOfWordInAddress2 = indexOfWord(address2.sortInfo.categories, key);
					if (indexOfWordInAddress1 != null && indexOfWordInAddress2 != null) {
						if (indexOfWordInAddress1 < indexOfWordInAddress2) {
							result = -1;
						} else if (indexOfWordInAddress2 < indexOfWordInAddress1) {
							result = 1;
						}
					}
				}
			}
			//Сравнение по типу адреса
			if (result == 0) {
				// An address with a type beats one without. Two typed addresses are ordered by
				// enum declaration order, lower ordinal first.
				if (address1.getAddressType() != null && address2.getAddressType() == null) {
					result = -1;
				} else if (address2.getAddressType() != null && address1.getAddressType() == null) {
					result = 1;
				} else if (address1.getAddressType() != null && address2.getAddressType() != null) {
					if (address1.getAddressType().ordinal() < address2.getAddressType().ordinal()) {
						result = -1;
					} else if (address1.getAddressType().ordinal() > address2.getAddressType().ordinal()) {
						result = 1;
					}
				}

			}
			//Сравниваем наименование выдаваемого адреса
			if (result == 0) {
				// Breaks ties by case-insensitive alphabetical order of the titles.
				String title1 = address1.getTitle();
				String title2 = address2.getTitle();
				if (title1.compareToIgnoreCase(title2) > 0) {
					result = 1;
				} else if (title1.compareToIgnoreCase(title2) < 0) {
					result = -1;
				}
			}
			//Если ничего не помогло, то сравниваем по длине названий
			if (result == 0) {
				if (address1.getTitle().length() < address2.getTitle().length()) {
					return -1;
				} else if (address2.getTitle().length() < address1.getTitle().length()) {
					return 1;
				}
			}
		}

		return result;
	}

	/**
	 * The address nearer to point sorts first, and equal distances give 0. Both distances are
	 * recomputed on every comparison rather than cached.
	 */
	private static int compareByDistance(LocationPoint point, SuggestedAddress address1, SuggestedAddress address2) {
		int result = 0;
		double distance1 = distanceMeters(address1.getLatitude(), address1.getLongitude(), point.getLatitude(),
			point.getLongitude());
		double distance2 = distanceMeters(address2.getLatitude(), address2.getLongitude(), point.getLatitude(),
			point.getLongitude());
		if (distance1 != distance2) {
			result = distance1 > distance2 ? 1 : -1;
		}
		return result;
	}

	/**
	 * Splits on whitespace, drops each token found in stopWords ignoring case, and joins the rest
	 * with single spaces. Null or empty input gives an empty string. For example, with Springfield
	 * as a stop word, 'Springfield  Main St' becomes 'Main St'.
	 */
	static String removeStopWords(String fullText) {
		if (fullText != null && !fullText.isEmpty()) {
			StringTokenizer tokenizer = new StringTokenizer(fullText);
			String word = "";
			StringBuilder resultString = new StringBuilder();
			while (tokenizer.hasMoreElements()) {
				word = tokenizer.nextToken().trim();
				if (!containsIgnoreCase(stopWords, word)) {
					resultString.append(word);
					resultString.append(" ");
				}
			}
			return resultString.toString().trim();
		}
		return "";
	}

    /**
     * Отсортировывание списка адресов в направлении растояния от макта до точки
     *
     * @param myLocation - точка
     * @param data       - список адресов
     * @return - результирующий список
     */
    static ArrayList<SuggestedAddress> sortByDistance(final LocationPoint myLocation, ArrayList<SuggestedAddress> data) {
        // Sorts the given list in place and returns that same list, so any other holder of data
        // also sees the new order.
        Collections.sort(data, (address1, address2) -> compareByDistance(myLocation, address1, address2));
        return data;
    }

	/**
	 * Разделяет пробелом начальную часть из строчных букв и следующую за ней часть с заглавной буквы
	 */
	static String normalizeTitle (String title) {
		// Applies only when the title starts with lowercase letters followed directly by an
		// uppercase letter. For example, 'mainStreet 5' becomes 'main Street 5'. Titles that start
		// with an uppercase letter or anything else come back unchanged.
		if (title != null && !title.isEmpty()) {
			Matcher matcher = lowerUpperPattern.matcher(title);
			if (matcher.find() && matcher.groupCount() == 2) {
				String part1 = matcher.group(1);
				String part2 = matcher.group(2);
				if (part1 != null && part2 != null) {
					title = part1 + " " + part2;
				}
			}
		}

		return title;
	}

	/**
	 * Проверяет количество возможных адресов и убирает лишние
	 */
	static ArrayList<SuggestedAddress> limitResults(ArrayList<SuggestedAddress> addresses) {
		// Builds a new list of the first maxCount entries only when there are more entries than
		// that. Otherwise, and for null or empty input, the same list object comes back. For
		// example, 25 results with a limit of 10 give a new list holding items 0 to 9.
		if (addresses != null) {
			if (addresses.isEmpty()) {
				return addresses;
			}
			ArrayList<SuggestedAddress> temp = new ArrayList<>();
			int maxCount = SearchSettings.getMaxSearchedItemsCount();
			int totalCount = addresses.size();
			int size = Math.min(maxCount, totalCount);
			if (totalCount > maxCount) {
				for (int i = 0; i < size; i++) {
					temp.add(addresses.get(i));
				}
				addresses = temp;
			}
		}

		return addresses;
	}


	//=================================== GPS Methods ======================================================//

	/**
	 * Вычисляет расстояние между двумя точками
	 */
	public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
		LatLng2 location1 = new LatLng2(lat1, lon1);
		LatLng2 location2 = new LatLng2(lat2, lon2);
		// Delegates to LatLng2.distanceTo, so the result uses whatever unit that method returns.
		return distanceBetween(location1, location2);
	}

	/**
	 * Возвращает расстояние между точками
	 */
	static double distanceBetween(LatLng2 location1, LatLng2 location2) {
		return location1.distanceTo(location2);
	}

	// =================================Helper Methods ====================================================//

	static String normalizeText(String source) {
		// Removes characters matched by ILLEGAL_CHARS_PATTERN, lowercases, turns each whitespace
		// run into one space and trims. Null or empty input gives an empty string. For example,
		// 'Main  St., 5' becomes 'main st 5'.
		if (source == null || source.isEmpty()) {
			return "";
		}

		String fixedText = ILLEGAL_CHARS_PATTERN.matcher(source).replaceAll("");
		return multiSpacePattern.matcher(fixedText.toLowerCase()).replaceAll(" ").trim();
	}

	/**
	 * Ranks by the position of each address's city in orderedCityNames. The list must hold
	 * uppercase names, because the lookup uppercases the city and indexOf is case-sensitive. A
	 * listed city beats an unlisted one, a lower index wins, and two unlisted cities tie. For
	 * example, with [SPRINGFIELD, RIVERTON], an address in Riverton against one in Springfield
	 * gives 1.
	 */
	static int compareByCity(ArrayList<String> orderedCityNames, SuggestedAddress address1, SuggestedAddress address2) {
		int result = 0;

		// sortInfo.title caches the city with ignored words removed, which is separate from the
		// title cache in sortInfo.street.
		if (address1.sortInfo.title == null) {
			address1.sortInfo.title = AddressParser.removeIgnoredWords(address1.getCity());
		}
		if (address2.sortInfo.title == null) {
			address2.sortInfo.title = AddressParser.removeIgnoredWords(address2.getCity());
		}

		if (address1.sortInfo.title != null && address2.sortInfo.title != null) {
			if (orderedCityNames != null && orderedCityNames.size() > 0) {
				int index1 = orderedCityNames.indexOf(address1.sortInfo.title.toUpperCase());
				int index2 = orderedCityNames.indexOf(address2.sortInfo.title.toUpperCase());
				if (index1 != -1 && index2 == -1) {
					result = -1;
				} else if (index2 != -1 && index1 == -1) {
					result = 1;
				} else if (index1 != -1 && index1 > index2) {
					result = 1;
				} else if (index2 != -1 && index2 > index1) {
					result = -1;
				}
			}
		} else if (address1.sortInfo.title == null && address2.sortInfo.title != null &&
				!address2.sortInfo.title.equals("")) {
			result = 1;
		} else if (address2.sortInfo.title == null && address1.sortInfo.title != null &&
				!address1.sortInfo.title.equals("")) {
			result = -1;
		}

		return result;
	}

	public static boolean containsIgnoreCase(List<String> items, String searchText) {
		return AddressParser.containsIgnoreCase(items, searchText);
	}

	/**
	 * Stops at the first digit. Null or empty input gives false.
	 */
	static boolean hasDigit(String value) {
		boolean hasDigit = false;
		if (value != null && !value.isEmpty()) {
			for (char c : value.toCharArray()) {
			hasDigit = Character.isDigit(c);
			if (hasDigit) {
				break;
			}
		}
		}

		return hasDigit;
	}

	/**
	 * Собрать ключ
	 */
	static String buildSearchKey(SuggestedAddress address, boolean buildIndex) {
		if (address == null) {
			return "";
		}
		// The first part is the cached subtitle once compareAddresses has filled it, and the
		// normalized street before that, so keys built before and after that caching can differ.
		String part1 = address.sortInfo != null && address.sortInfo.subtitle != null ? address.sortInfo.subtitle :
			normalizeText(address.getStreet());
		String part3 = "";
		if (address.getCity() != null) {
			part3 = address.getCity();
			part3 = ILLEGAL_CHARS_PATTERN.matcher(part3).replaceAll("");
		}
		// buildIndex true gives city, street, house; false gives street, house, city. For example,
		// street 'main', house '5' and city 'Springfield' give 'springfield main 5' or 'main 5
		// springfield'. A missing part leaves a double space, which the next line collapses. The
		// key is not trimmed, so a missing city leaves a trailing space.
		String key = buildIndex ? part3 + " " + part1 + " " + (address.getHouse() != null ? address.getHouse() : "") :
			part1 + " " + (address.getHouse() != null ? address.getHouse() : "") +
			" " + part3;
		return multiSpacePattern.matcher(key.toLowerCase()).replaceAll(" ");
	}

	//=========================================== Filter Methods ===========================================//

	/**
	 * Фильтруем по активному городу
	 */
	static ArrayList<SuggestedAddress> filterAddresses(List<SuggestedAddress> addresses, String searchText) {
		ArrayList<SuggestedAddress> result = new ArrayList<>();
		// With no city names loaded, the result is always empty. An address is kept when a city
		// name is found in its subtitle, or else in its city field. If cityFilterOn is set, that
		// city must be in cityNames. If nameFilterOn is set, its street must contain the search
		// text ignoring case. An equal address must not already have been kept.
		if (!cityNames.isEmpty()) {
			for (SuggestedAddress address : addresses) {
				if (address != null) {
					String cityName = AddressParser.findCityName(address.getSubtitle());
					if (cityName == null) {
						cityName = AddressParser.findCityName(address.getCity());
					}
					if (cityName != null && !cityName.isEmpty() &&
							(!cityFilterOn || containsIgnoreCase(cityNames, cityName)) &&
							(!nameFilterOn || address.getStreet().toUpperCase().contains(searchText.toUpperCase())) &&
							!result.contains(address)) {
						result.add(address);
						// This changes the kept address itself. Its street is rewritten by
						// normalizeTitle, and later sorting and key building see the rewritten
						// street.
						address.setStreet(normalizeTitle(address.getStreet()));
					}
				}
			}
		}

		String message = String.format(Locale.US, "Включена фильтрация по выбранному городу, всего адресов %1$d, из " +
				"них прошли фильтр %2$d", addresses.size(), result.size());
		DebugLogger.getInstance().debugWithTag(AddressSorter.class, "SORT_INFO", message);
		return result;
	}

	/**
	 * Фильтруем по выбранным признакам
	 */
	static ArrayList<SuggestedAddress> filterByType(ArrayList<SuggestedAddress> addresses, SuggestedAddress
		.AddressType... addressType) {
		ArrayList<SuggestedAddress> result = new ArrayList<>();
		// Addresses with no type always pass. With a null list or no types given, the input list
		// itself is returned and nothing is logged.
		if (addresses != null && addressType.length != 0) {
			List<SuggestedAddress.AddressType> addressTypeList = Collections.unmodifiableList(Arrays.asList(addressType));
			for (SuggestedAddress address : addresses) {
				if (address.getAddressType() == null || addressTypeList.contains(address.getAddressType())) {
					result.add(address);
				}
			}
			String message = String.format(Locale.US, "Фильтрация по типу адреса, всего адресов %1$d, из " +
					"них прошли фильтр %2$d", addresses.size(), result.size());
			DebugLogger.getInstance().debugWithTag(AddressSorter.class, "SORT_INFO", message);
		} else {
			result = addresses;
		}

		return result;
	}

	/**
	 * Фильтруем адреса с пустым заголовком
	 */
	private static ArrayList<SuggestedAddress> filterEmptyTitles(ArrayList<SuggestedAddress> sourceList, boolean filterByTitle) {
		ArrayList<SuggestedAddress> result = new ArrayList<>();
		// When filtering is off, the input list itself is returned. When it is on, testGPS is
		// true, so empty titles pass only if titleFilterOn is set.
		if (filterByTitle) {
		for (SuggestedAddress address : sourceList) {
			if (passesTitleFilter(address, true)) {
				result.add(address);
				}
			}
		} else {
			result = sourceList;
		}

		String message = String.format(Locale.US, "Фильтрация по пустому тайтлу адреса, всего адресов %1$d, из " +
				"них прошли фильтр %2$d", sourceList.size(), result.size());
		DebugLogger.getInstance().debugWithTag(AddressSorter.class, "SORT_INFO", message);
		return result;
	}

	/**
	 * Фильтруем по распознанности адреса
	 */
	private static ArrayList<SuggestedAddress> filterByRecognition(ArrayList<SuggestedAddress> sourceList, boolean preferred) {
		ArrayList<SuggestedAddress> result = new ArrayList<>();
		for (SuggestedAddress address : sourceList) {
			// Street addresses and addresses with a place id count as suggested, so passesFilter
			// accepts them even without coordinates.
			boolean ignoreLocation = address.isStreet() || address.hasPlaceId();
			if (passesFilter(address, preferred, ignoreLocation)) {
				result.add(address);
			}
		}

		String message = String.format(Locale.US, "Фильтрация по распознанности адреса, всего адресов %1$d, из " +
				"них прошли фильтр %2$d", sourceList.size(), result.size());
		DebugLogger.getInstance().debugWithTag(AddressSorter.class, "SORT_INFO", message);
		return result;
	}

	static ArrayList<SuggestedAddress> filterByMode(ArrayList<SuggestedAddress> sourceList, PinType pinType) {
		// Only an ARRIVAL pin with no required address relaxes filtering: empty titles are kept,
		// and unrecognised addresses fall under excludeFilterOn instead of preferredFilterOn.
		// Empty titles are removed before the recognition check.
		boolean preferred = true;
		if (pinType.equals(PinType.ARRIVAL) && !OrderManager.getInstance().isAddressRequired()) {
			preferred = false;
		}

		return filterByRecognition(filterEmptyTitles(sourceList, preferred), preferred);
	}

	/**
	 * Фильтруем по заданному городу
	 */
	static ArrayList<SuggestedAddress> filterByCity(List<SuggestedAddress> addresses, String cityName) {
		ArrayList<SuggestedAddress> result = new ArrayList<>();
		for (SuggestedAddress address : addresses) {
				// A null or empty cityName keeps nothing. Only the city found in the subtitle is
				// compared, ignoring case.
				if (cityName != null && !cityName.isEmpty()) {
					String addressCity = AddressParser.findCityName(address.getSubtitle());
					if (cityName.equalsIgnoreCase(addressCity)) {
						result.add(address);
					}
				}
			}
		String message = String.format(Locale.US, "Включена фильтрация по городу %1$s, всего адресов %2$d, из " +
				"них прошли фильтр %3$d", cityName, addresses.size(), result.size());
		DebugLogger.getInstance().debugWithTag(AddressSorter.class, "SORT_INFO", message);
		return result;
	}

	/**
	 * Keeps the addresses whose city and street both equal those of the structured address,
	 * ignoring case. Each entry needs a non-null city and street, because equalsIgnoreCase is
	 * called on them.
	 */
	static ArrayList<SuggestedAddress> filterByKey(ArrayList<SuggestedAddress> addices, StructuredAddress address) {
		ArrayList<SuggestedAddress> result = new ArrayList<>();

		String streetName = address.getStreet();
		for (SuggestedAddress address1 : addices) {
			// The address city is matched against the structured city, and the street against the
			// structured street.
			if (address1.getCity().equalsIgnoreCase(address.getCity()) && address1.getStreet().equalsIgnoreCase(streetName
				)) {
				result.add(address1);
			}
		}
		return result;
	}

	static ArrayList<SuggestedAddress> filterByHistory(ArrayList<SuggestedAddress> addresses, HeuristicAddress searchFilter,
	                                                          String address) {
		ArrayList<SuggestedAddress> result = new ArrayList<>();
		if (addresses != null) {
			for (SuggestedAddress addr : addresses) {
				String cityName = addr.getCity();
				// Only addresses whose city is a known stop word are kept. When
				// SearchHelper.matchesCity accepts the query for the filter, the address city must
				// also equal the filter's city; otherwise any known city passes.
				if (containsIgnoreCase(stopWords, cityName)) {
					if (SearchHelper.matchesCity(searchFilter, address)) {
						if (searchFilter.getCity().equalsIgnoreCase(cityName)) {
							result.add(addr);
						}
					} else {
						result.add(addr);
					}
				}
			}
		}
		return result;
	}

	//============== Helper Methods ======================================================================================//

	private static Integer indexOfWord(String[] sourceText, String searchText) {
		// Returns the index of the first case-insensitive match. It returns null when the word is
		// absent, when either input is null, or when the word is empty. The null lets
		// compareAddresses skip words missing from either title.
		if (sourceText != null && searchText != null && !searchText.isEmpty()) {
			for (int index = 0, length = sourceText.length; index < length; index++) {
				String text = sourceText[index];
				if (text != null && text.equalsIgnoreCase(searchText)) {
					return index;
				}
			}
		}

		return null;
	}

	static ArrayList<String> loadCityNames() {
		ArrayList<String> result;

		// Appends the active city name when it is non-empty and not already present ignoring case.
		// The name is added directly to the list that getPriorityCityList returned.
		result = SearchSettings.getPriorityCityList();
		City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
		String activeCityName = (activeCity != null) ? activeCity.getName() : null;
		if (!containsIgnoreCase(result, activeCityName) && activeCityName != null && !activeCityName.isEmpty()) {
			result.add(activeCityName);
		}

		return result;
	}

	private static String[] cleanWords(String[] input) {
		List<String> words = new ArrayList<>();
		for (String str : input) {
			// Drops null, single-character and numeric tokens, including the empty strings a split
			// can produce. For example, [MAIN, 5, A, ST] becomes [MAIN, ST].
			if (str != null && str.length() > 1 && !MathUtils.isNumeric(str)) {
				words.add(str.trim());
			}
		}

		return words.toArray(new String[0]);
	}

    /**
     * Строит упорядоченный список названий городов.
     *
     * @param addresses - список найденных адресов
     */
    static ArrayList<String> buildSuggestions(List<SuggestedAddress> addresses, HeuristicAddress addr) {
		// The HashSet removes duplicates among the parsed city, the active city, the preferred
		// cities and the cities of the found addresses. All of these are uppercased so they
		// compare equal regardless of case, and the final order comes from compareNameCandidates.
		Set<String> result = new HashSet<>();

		if (addr != null && addr.getCity() != null && !addr.getCity().equals("")) {
			result.add(addr.getCity().toUpperCase());
		}

		//Также добавим активный город
		City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
		if (activeCity != null && activeCity.getName() != null) {
			result.add(activeCity.getName().toUpperCase());
		}

		//Добавим приоритетные города
		ArrayList<String> priorityCities = new ArrayList<>();
		ArrayList<String> temp = SearchSettings.getPriorityCityList();
		if (temp != null && temp.size() > 0) {
			for (String s : temp) {
				priorityCities.add(s.toUpperCase());
			}
			result.addAll(priorityCities);
		}

		//Теперь добавим остальные города найденных адресов
		for (SuggestedAddress entry : addresses) {
			String city = entry.getCity();
			if (!TextUtils.isEmpty(city)) {
				city = AddressParser.removeIgnoredWords(city).toUpperCase();
				result.add(city);
			}
		}

		ArrayList<String> sortedResult = new ArrayList<>(result);
		Collections.sort(sortedResult, (item1, item2) -> compareNameCandidates(addr, activeCity, priorityCities,
			item1, item2));

		return sortedResult;
	}

    /**
     * Создание сортирующего компаратора
     *
     * @param addresses  - найденные адреса
     * @param searchText - текст поиска
     * @return - созданный сортирующий компаратор
     */
    static Comparator<SuggestedAddress> createComparator(ArrayList<SuggestedAddress> addresses,
			String searchText) {
				  // Every query-dependent value is computed once here and captured by the returned
				  // comparator, so each comparison does only per-address work. The current
				  // location is read now and is not refreshed during the sort. The addresses
				  // argument is used only to gather candidate city names.
				  HeuristicAddress addr = AddressParser.parseAddress(searchText, AddressParser.createPatternSet(),
						  AddressParser.getCurrentCityName());
		final ArrayList<String> suggestions = buildSuggestions(addresses, addr);
		final String normalizedText = normalizeText(searchText).trim();
		final String upperCase = normalizedText.toUpperCase();
		// Query words: the uppercase normalized text split on non-word characters, with short and
		// numeric tokens removed.
		final String[] words = cleanWords(nonWordPattern.split(upperCase, 0));
		// Uppercased to match sortInfo.street, which also holds uppercase text.
		final String searchTerm = extractSearchTerm(searchText).toUpperCase();
		final Location currentLocation = LocationState.getInstance().getLocation();

		return (address1, address2) -> {
			int result = compareAddresses(searchTerm, suggestions, searchText, normalizedText, upperCase,
				currentLocation, words, address1, address2);
			return result;
		};
	}

	/**
	 * Выделение ключевой части адреса
	 */
	static String extractSearchTerm(String source) {
		// With a digit present, the term is the text before the first run of digits, minus stop
		// words. For example, if no words are removed, 'Main 12' gives 'Main'. Without digits,
		// ignored words and stop words are stripped, and if nothing is left the input comes back
		// as given, so a query that is only a city name still yields a term. Null or empty input,
		// or input that removeIgnoredWords empties, gives an empty string.
		String result = "";

		if (source != null && !source.isEmpty()) {
			if (hasDigit(source)) {
                source = source.trim();
                source = AddressParser.removeIgnoredWords(source);
				if (source != null && !source.isEmpty()) {
					// The lazy group stops at the first run of digits but needs at least one
					// character before it.
					Matcher matcher = trailingDigitsPattern.matcher(source);
					if (matcher.find() && matcher.groupCount() == 1) {
						String part = matcher.group(1);
						if (part != null && !part.isEmpty()) {
							result = removeStopWords(part).trim();
						}
					}
				}
			} else {
				String cleaned = AddressParser.removeIgnoredWords(source.trim());
				if (cleaned != null && !cleaned.isEmpty()) {
					cleaned = removeStopWords(cleaned).trim();
					//Если после очистки ничего не осталось, возвращаем исходный текст
					result = cleaned.isEmpty() ? source : cleaned;
				}
			}
		}

		return result;
	}
}
