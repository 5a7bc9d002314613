/*
 * Keeps, as a singleton made on first use, the group of companies and their cities that
 * reloadServices loads, and answers which companies serve a city and which company and city are
 * chosen. The active city is the first City flagged selected inside groupInfo, and the chosen
 * company is read from groupInfo through GroupParser.findSelectedProgram. Selection methods
 * rewrite those flags, save the pick with GroupPrefs and push the company to selectionSubject.
 * Most lookups give null, empty or false until a group is stored. The selectedAddress field is a
 * second, explicitly set city that getCurrentCity falls back to.
 */
package app.events;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.CollectionUtils;

import city.City;
import company.Company;

import group.GroupLoader;
import group.GroupParser;
import group.GroupPrefs;
import group.GroupStorage;
import group.SelectionRestorer;

import keys.EmptyTmKeyException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

import settings.FeatureSettings;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import app.rx.schedulers.DebugLogger;

public class VirtualServiceManager {
    /**
     * Created on the first getInstance call and then reused; methods that reach state through
     * getInstance() work on this same object.
     */
    private static VirtualServiceManager instance;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isPendingReload() {
        return pendingReload;
    }

    public void setPendingReload(boolean pendingReload) {
        this.pendingReload = pendingReload;
    }

    /**
     * Set by selectStep and by setCityChanged; in this class only isChanged reads it.
     */
    private boolean changed;
    /**
     * Raised by selectStep and cleared only when the reload started by refresh completes without
     * error.
     */
    private boolean pendingReload;
    /**
     * Once suppress sets it, canShowServiceChoice answers false; no method here clears it.
     */
    private boolean suppressed;
    /**
     * Null until reloadServices stores a loaded or cached group; the companies and cities under
     * getTmKeys carry the selected flags that the selection methods read and write.
     */
    private VtmGroupInfo groupInfo;

    /**
     * A plain stored value with its own getter and setter; selectService does not write it, so it
     * can differ from getSelectedServiceOrNull.
     */
    private Company selectedService;
    /**
     * Emits each company picked by selectService, selectServiceRemote or notifyCityChanged; a
     * PublishSubject replays nothing, so only observers already subscribed see an emission.
     */
    private final PublishSubject<Company> selectionSubject = PublishSubject.create();

    /**
     * An explicitly stored city, kept apart from the city flagged inside groupInfo; getCurrentCity
     * falls back to it when no city is flagged.
     */
    private City selectedAddress;
    private boolean connected;

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    private boolean forced;

    public String getTrackingKey() {
        return GroupPrefs.getTrackingKey();
    }

    public void onResume() {
        GroupPrefs.onResume();
    }

    public boolean isTrackingEnabled() {
        return GroupPrefs.isTrackingEnabled();
    }

    public void onPause() {
        GroupPrefs.onPause();
    }

    public void setSelectedAddress(City selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public City getSelectedAddress() {
        return selectedAddress;
    }

    public void setSelectedService(Company selectedService) {
        this.selectedService = selectedService;
    }

    public Company getSelectedService() {
        return selectedService;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void onStart() {
        GroupPrefs.onStart();
    }

    public void onStop() {
        GroupPrefs.onStop();
    }

    public boolean isFeatureEnabled() {
        return FeatureSettings.getInstance().isEnabled();
    }

    public void setFeatureEnabled(boolean enabled) {
        FeatureSettings.getInstance().setEnabled(enabled);
    }

    public String getFeatureKey() {
        return GroupPrefs.getFeatureKey();
    }

    /**
     * The feature flag is switched on at once, before anyone subscribes, while the ping with true
     * runs only on subscription; deactivate leaves the flag unchanged.
     */
    public Single<Boolean> activate() {
        setFeatureEnabled(true);
        return Single.fromCallable(VirtualServiceManager::pingWithActivation);
    }

    private static Boolean pingWithActivation() throws Exception {
        return GroupLoader.pingGroupService(true);
    }

    public Single<Boolean> deactivate() {
        return Single.fromCallable(VirtualServiceManager::pingWithDeactivation);
    }

    private static Boolean pingWithDeactivation() throws Exception {
        return GroupLoader.pingGroupService(false);
    }

    public void suppress() {
        suppressed = true;
    }

    public static class ServiceException extends IOException {
    }


    public static VirtualServiceManager getInstance() {
        if (instance == null) {
            instance = new VirtualServiceManager();
        }
        return instance;
    }


    /**
     * Linear search by equals that falls back to index 0 when nothing matches, so callers must
     * pass an element that is in the list.
     */
    private int indexOfAddress(City address, List<City> addressList) {
        int count = addressList.size();
        for (int i = 0; i < count; i++) {
            City current = addressList.get(i);
            if (current.equals(address)) return i;
        }
        return 0;
    }

    /**
     * Reads the group that saveGroupInfo last wrote under the same resource-derived key.
     */
    private VtmGroupInfo loadCachedInfo(){
        return GroupStorage.getGroupInfo(getStorageKey());
    }

    /**
     * Returns the first company whose key equals programKey; null when no group is loaded or
     * nothing matches, and a null programKey never matches.
     */
    public Company findServiceById(String programKey) {
        if (groupInfo != null && groupInfo.getTmKeys() != null) {
            for (Company program : groupInfo.getTmKeys()) {
                if (program != null && program.getTmKey() != null && program.getTmKey().equals(programKey)) {
                    return program;
                }
            }
        }
        return null;
    }

    public PublishSubject<Company> getSelectionSubject() {
        return selectionSubject;
    }

    /**
     * Same search as findServiceById, but yields the title, and an empty string instead of null on
     * a miss.
     */
    public String getServiceTitleById(String programKey) {
        if (groupInfo != null && groupInfo.getTmKeys() != null) {
            for (Company program : groupInfo.getTmKeys()) {
                if (program != null && program.getTmKey() != null && program.getTmKey().equals(programKey)) {
                    return program.getTitle();
                }
            }
        }
        return "";
    }

    public VtmGroupInfo getGroupInfo() {
        return groupInfo;
    }

    /**
     * Matching is left to GroupParser.findProgramsForCity over the de-duplicated list from
     * getServices.
     */
    public List<Company> getServicesForAddress(City address) {
        return GroupParser.findProgramsForCity(address, getServices());
    }

    /**
     * A company is added once, and only when one of its entries equals the city and is enabled; a
     * null city or no group gives an empty list. Example: A and B both list the city but only A's
     * entry is enabled, so the result is [A].
     */
    public List<Company> findServicesContaining(City address) {
        List<Company> programs = new ArrayList<>();
        if (address == null || groupInfo == null || groupInfo.getTmKeys() == null) return programs;

        for (Company program : groupInfo.getTmKeys()) {
            if (program == null || program.getAddresses() == null) continue;
            for (City currentAddress : program.getAddresses()) {
                if (currentAddress.equals(address) && currentAddress.isEnabled() && !programs.contains(program)) {
                    programs.add(program);
                }
            }
        }
        return programs;
    }

    /**
     * True when any company lists an enabled city; the distinct pass it runs also rewrites the
     * cities' selected flags.
     */
    public boolean hasSelectedAddresses() {
        return !getSelectedAddresses(true).isEmpty();
    }

    /**
     * All three must hold: GroupPrefs allows the choice, suppress has not been called, and more
     * than one company fits the active city.
     */
    public boolean canShowServiceChoice() {
        return GroupPrefs.isChoiceEnabled() && !suppressed && hasMultipleServicesForAddress();
    }

    /**
     * Counts companies with at least one entry equal to the active city, and the break stops a
     * company counting twice; unlike findServicesContaining, disabled entries match too. With no
     * active city the answer is whether exactly one company exists.
     */
    public boolean isSingleMatch() {
        List<Company> groupPrograms = Collections.unmodifiableList(getServices());
        List<Company> matchingPrograms = new ArrayList<>();
        City activeAddress = getActiveAddress();

        if (activeAddress == null)
            return groupPrograms.size() == 1;

        for (Company program : groupPrograms) {
            if (program == null || program.getAddresses() == null) continue;
            for (City address : program.getAddresses()) {
                if (address != null && address.equals(activeAddress)) {
                    matchingPrograms.add(program);
                    break;
                }
            }
        }

        return matchingPrograms.size() == 1;
    }

    /**
     * Uses the stored selectedAddress field, not the flagged city; a null field gives an empty
     * list and so false.
     */
    public boolean hasMultipleServicesForSelectedAddress() {
        return findServicesContaining(getSelectedAddress()).size() > 1;
    }

    /**
     * Selects only when exactly one company has an enabled entry for the active city; zero or
     * several leave the selection as it is.
     */
    public void selectSingleMatch() {
        List<Company> programs = findServicesContaining(getActiveAddress());
        if (programs.size() == 1) {
            selectService(programs.get(0));
        }
    }

    public void selectServiceById(String programKey) {
        Company program = findServiceById(programKey);
        if (program != null) {
            selectService(program);
        }
    }

    /**
     * Returns true only from the middle branch, when no company is selected yet, meaning a pick is
     * still needed. Example: selectedAddress is null and the group has A and B, so the count is 2
     * and the answer is true until one is chosen. With only A and nothing selected, the first
     * branch flags the city if there is one, selects A and returns false.
     */
    public boolean autoSelectService() {
        List<Company> groupPrograms;
        City selectedAddress = getSelectedAddress();

        if (selectedAddress != null) {
            groupPrograms = findServicesContaining(selectedAddress);
        } else {
            groupPrograms = getServices();
        }

        int groupProgramCount = groupPrograms.size();

        if (groupProgramCount == 1 && getSelectedServiceOrNull() == null) {
            if (selectedAddress != null) {
                markAddressSelected(selectedAddress);
            }
        }

        else if (groupProgramCount != 1 || getActiveAddress() != null || getSelectedAddresses(true).size() != 1) {

            // Reached when the count isn't 1, or when one company is already selected while a city
            // is active or the distinct city count isn't 1; nothing changes here.
            return getSelectedServiceOrNull() == null;
        }

        else if (selectedAddress != null) {
            // One company, already selected, no active city and a single distinct city: the city
            // is flagged and the same company is selected again, which emits it again.
            markAddressSelected(selectedAddress);
        }

        // Both other paths end here with the lone candidate.
        selectService(groupPrograms.get(0));
        return false;
    }

    /**
     * Sets the flag on each company equal to service and clears it on every other one, saving and
     * emitting each match through GroupPrefs.setLastProgram and selectionSubject. A null or
     * unknown service clears all flags and emits nothing.
     */
    public void selectService(Company service) {
        if (groupInfo != null && groupInfo.getTmKeys() != null) {
            for (Company program : groupInfo.getTmKeys()) {
                if (program != null) {
                    if (program.equals(service)) {
                        program.setSelected(true);
                        GroupPrefs.setLastProgram(program);
                        selectionSubject.onNext(program);
                    } else {
                        program.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * The same walk as selectService, except that the match is stored with
     * GroupPrefs.saveLastProgram.
     */
    public void selectServiceRemote(Company service) {
        if (groupInfo != null && groupInfo.getTmKeys() != null) {
            for (Company program : groupInfo.getTmKeys()) {
                if (program != null) {
                    if (program.equals(service)) {
                        program.setSelected(true);
                        GroupPrefs.saveLastProgram(program);
                        selectionSubject.onNext(program);
                    } else {
                        program.setSelected(false);
                    }
                }
            }
        }
    }
    /**
     * Cities are compared by trimmed name, so entries with different ids but the same name match.
     * Example: A lists "North " and B lists "North" and the active city is "North", so both count
     * and the answer is true. With no active city or at most one company, the answer is just
     * whether more than one company exists.
     */
    public boolean hasMultipleServicesForAddress() {
        List<Company> groupPrograms = VirtualServiceManager
                .getInstance()
                .getServices();

        City selectedAddress = getActiveAddress();
        List<Company> matchingPrograms = new ArrayList<>();

        if (selectedAddress == null || groupPrograms == null || groupPrograms.size() <= 1) {
            return groupPrograms != null && groupPrograms.size() > 1;
        }

        for (Company program : groupPrograms) {
            if (program == null) continue;

            List<City> addresses = program.getAddresses();
            if (addresses == null || addresses.isEmpty()) continue;

            for (City address : addresses) {
                if (address == null || address.getName() == null || selectedAddress.getName() == null) {
                    continue;
                }

                if (address.getName().trim().equals(selectedAddress.getName().trim())) {
                    matchingPrograms.add(program);
                    break;
                }
            }
        }

        return matchingPrograms.size() > 1;
    }

    /**
     * Collects every enabled city from all companies in company order, then sorts with
     * City.SortComparator. With distinct true, equal cities collapse to one entry, keeping the one
     * with the lowest priority. Example: entries with priorities 3 then 1 for one city leave the
     * priority-1 entry. Each kept or replacing entry gets its flag set to whether its id equals
     * the active city's, while a skipped duplicate keeps its flag. Without a group the result is
     * empty.
     */
    public List<City> getSelectedAddresses(boolean distinct) {
        List<City> selectedAddresses = new ArrayList<>();
        // Read before the distinct pass rewrites the flags, so the id checks below use the city
        // that was flagged on entry.
        City activeAddress = getActiveAddress();

        if (groupInfo != null && groupInfo.getTmKeys() != null) {

            for (Company program : groupInfo.getTmKeys()) {
                if (program == null || program.getAddresses() == null) {
                    continue;
                }

                for (City address : program.getAddresses()) {
                    if (address != null && address.isEnabled()) {
                        selectedAddresses.add(address);
                    }
                }
            }

            if (distinct && !selectedAddresses.isEmpty()) {
                List<City> distinctAddresses = new ArrayList<>();
                int count = selectedAddresses.size();

                for (int i = 0; i < count; i++) {
                    City current = selectedAddresses.get(i);
                    boolean existsInList = distinctAddresses.contains(current);
                    boolean isActive = false;

                    if (!existsInList) {
                        distinctAddresses.add(current);
                        if (activeAddress != null && activeAddress.getId() == current.getId()) {
                            isActive = true;
                        }
                    } else {
                        City existing = CollectionUtils.findFirst(distinctAddresses, current);
                        // Equal or higher priority keeps the entry already chosen.
                        if (existing == null || current.getPriority() >= existing.getPriority()) continue;

                        // Replaces the kept entry in place, so the first-appearance order stays
                        // until the final sort.
                        distinctAddresses.set(
                                indexOfAddress(existing, distinctAddresses),
                                current
                        );

                        if (activeAddress != null && activeAddress.getId() == current.getId()) {
                            isActive = true;
                        }
                    }

                    current.setSelected(isActive);
                }

                Collections.sort(distinctAddresses, new City.SortComparator());
                return distinctAddresses;
            }

            Collections.sort(selectedAddresses, new City.SortComparator());
        }

        return selectedAddresses;
    }

    /**
     * Walks companies and their cities in order, clearing each flag until the first city that
     * matches target; that city is flagged, saved with GroupPrefs.setSelectedCity, and ends the
     * walk, so cities after it keep their old flags. With no match every city ends cleared and
     * nothing is saved.
     */
    public void markAddressSelected(City target) {
        if (groupInfo == null || groupInfo.getTmKeys() == null) {
            return;
        }

        for (Company program : groupInfo.getTmKeys()) {
            if (program == null || program.getAddresses() == null) {
                continue;
            }

            for (City address : program.getAddresses()) {
                if (address == null) continue;

                if (address.matches(target)) {
                    address.setSelected(true);
                    GroupPrefs.setSelectedCity(address);
                    return;
                }

                address.setSelected(false);
            }
        }
    }

    /**
     * The same walk as markAddressSelected, but the match is saved with
     * GroupPrefs.saveSelectedCity.
     */
    public void markAddressFocused(City target) {
        if (groupInfo == null || groupInfo.getTmKeys() == null) {
            return;
        }

        for (Company program : groupInfo.getTmKeys()) {
            if (program == null || program.getAddresses() == null) {
                continue;
            }

            for (City address : program.getAddresses()) {
                if (address == null) continue;

                if (address.matches(target)) {
                    address.setSelected(true);
                    GroupPrefs.saveSelectedCity(address);
                    return;
                }

                address.setSelected(false);
            }
        }
    }

    /**
     * Flags each enabled city whose id equals the center's and clears the rest; the non-distinct
     * list covers every duplicate entry, and that branch leaves flags alone. A null center changes
     * nothing.
     */
    public void markAddressChecks(City center) {
        List<City> allAddresses = getInstance().getSelectedAddresses(false);

        if (center != null) {
            int targetId = center.getId();
            for (City address : allAddresses) {
                address.setSelected(address.getId() == targetId);
            }
        }
    }

    /**
     * The first flagged city in company order, enabled or not; null when none is flagged or no
     * group is loaded.
     */
    public City getActiveAddress() {
        if (groupInfo != null && groupInfo.getTmKeys() != null) {

            for (Company program : groupInfo.getTmKeys()) {
                if (program == null || program.getAddresses() == null) {
                    continue;
                }
                for (City address : program.getAddresses()) {
                    if (address != null && address.isSelected()) {
                        return address;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks only among the selected company's own cities, so a city flagged under another company
     * is not returned.
     */
    public City getActiveAddressOfSelectedService() {
        Company selected = getInstance().getSelectedServiceOrNull();
        if (selected == null || selected.getAddresses() == null) {
            return null;
        }

        for (City address : selected.getAddresses()) {
            if (address != null && address.isSelected()) {
                return address;
            }
        }
        return null;
    }

    /**
     * A new list of the non-null companies in group order, with any entry equal to an earlier one
     * dropped; empty while no group is loaded.
     */
    public List<Company> getServices() {
        List<Company> programs = new ArrayList<>();
        if (groupInfo != null && groupInfo.getTmKeys() != null) {
            for (Company program : groupInfo.getTmKeys()) {
                if (program != null && !programs.contains(program)) {
                    programs.add(program);
                }
            }
        }
        return programs;
    }

    /**
     * Returns the cities of the first company that has this key and a city list, or null when none
     * does.
     */
    public List<City> getAddressesForService(String programKey) {
        if (groupInfo != null && groupInfo.getTmKeys() != null) {
            for (Company program : groupInfo.getTmKeys()) {
                if (program != null && program.getAddresses() != null && program.getTmKey() != null && program.getTmKey().equals(programKey)) {
                    return program.getAddresses();
                }
            }
        }
        return null;
    }

    public boolean isGroupInfoMissing() {
        return groupInfo == null;
    }

    public Company getSelectedServiceOrNull() {
        return GroupParser.findSelectedProgram(groupInfo);
    }

    public String getSelectedServiceName() {
        if (getSelectedServiceOrNull() != null) {
            return getSelectedServiceOrNull().getTmKey();
        }
        return null;
    }

    /**
     * True when the group holds any company, whatever its cities.
     */
    public boolean hasAddresses() {
        return !getServices().isEmpty();
    }

    /**
     * Counts distinct enabled cities, not companies, and shares the flag rewriting of
     * getSelectedAddresses.
     */
    public boolean hasMultipleServices() {
        return getSelectedAddresses(true).size() > 1;
    }

    /**
     * With forceRefresh false and a group already present, completes at once without loading.
     * Otherwise it loads from GroupLoader, writes a non-null result to storage, replaces a load
     * error with the cached group, stores the group and restores the saved selection, then fails
     * with EmptyTmKeyException if the selected company has no key. A load returning null ends
     * empty and stores nothing. Nothing runs until subscription.
     */
    public Completable reloadServices(boolean forceRefresh) {
        return forceRefresh || groupInfo == null ? Maybe.fromCallable(GroupLoader::loadGroupInfo).doOnSuccess(this::saveGroupInfo).onErrorReturn(this::fallbackToCachedInfo).map(this::storeGroupInfo).map(this::validateSelection).ignoreElement(): Observable.empty().ignoreElements();
    }

    /**
     * The error is not inspected; any load failure turns into the stored copy.
     */
    private VtmGroupInfo fallbackToCachedInfo(Throwable tolerance) throws Exception {
        return loadCachedInfo();
    }

    /**
     * The field is set first, so validateSelection, which reads the field, sees the new group.
     */
    private VtmGroupInfo storeGroupInfo(VtmGroupInfo virtualServicesGroupInfo) throws Exception {
        groupInfo = virtualServicesGroupInfo;
        SelectionRestorer.restoreSelection(groupInfo);
        return virtualServicesGroupInfo;
    }

    /**
     * The argument only passes through; the check reads the selected company from the stored
     * groupInfo.
     */
    private VtmGroupInfo validateSelection(VtmGroupInfo virtualServicesGroupInfo) throws Exception {
        Company selectedProgram = getSelectedServiceOrNull();
        if (selectedProgram != null && (selectedProgram.getTmKey() == null || selectedProgram.getTmKey().isEmpty())) {
            throw new EmptyTmKeyException();
        }

        return virtualServicesGroupInfo;
    }

    private void saveGroupInfo(VtmGroupInfo virtualServicesGroupInfo) {
        if(virtualServicesGroupInfo != null)
            GroupStorage.saveGroupInfo(virtualServicesGroupInfo, getStorageKey());
    }

    /**
     * Needs the application instance to exist, since the key comes from its string resources.
     */
    private String getStorageKey() {
        return TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);
    }
    /**
     * More than one distinct city: true while none is flagged active. Exactly one and none active:
     * it is stored as selectedAddress, without setting its flag, and false is returned. No cities
     * also gives false.
     */
    public boolean tryAutoSelectAddress() {
        List<City> selectedAddresses = getSelectedAddresses(true);

        if (selectedAddresses.size() > 1) {
            return getActiveAddress() == null;
        } else {
            if (selectedAddresses.size() == 1 && getActiveAddress() == null) {
                setSelectedAddress(selectedAddresses.get(0));
            }

            return false;
        }
    }

    /**
     * Copies the id of the selected company's entry that equals address onto address itself and
     * flags it; returns it untouched when no company is selected or no entry matches.
     */
    public City applySelectedAddress(City address) {
        Company selectedProgram = getInstance().getSelectedServiceOrNull();
        if (selectedProgram == null) return address;

        for (City candidate : selectedProgram.getAddresses()) {
            if (candidate.equals(address)) {
                address.setId(candidate.getId());
                address.setSelected(true);
                break;
            }
        }

        return address;
    }

    /**
     * Companies end with no flag and nothing is emitted, because no company equals null.
     */
    public void reset() {
        getInstance().markAddressSelected(null);
        getInstance().selectService(null);
    }

    public Observable<Company> observeSelectedService() {
        return selectionSubject;
    }

    public boolean needsInitialization() {
        return isGroupInfoMissing();
    }

    /**
     * True while several cities are offered and none is chosen; a single city is taken as chosen.
     */
    public boolean isCitySelectionRequired() {
        return tryAutoSelectAddress();
    }

    /**
     * True while several companies serve the chosen city (or, with no city, the group) and none of
     * them has been chosen; a single one is chosen here.
     */
    public boolean isVtmSelectionRequired() {
        City city = getActiveAddress();
        List<Company> candidates = city != null ? findServicesContaining(city) : getServices();
        // A candidate that is already selected ends the check before the single-candidate pick
        // below.
        for (Company company : candidates) {
            if (company.isSelected()) {
                return false;
            }
        }
        if (candidates.size() == 1) {
            // Selecting also saves the company through GroupPrefs and emits it.
            selectService(candidates.get(0));
            return false;
        }
        return candidates.size() > 1;
    }

    /**
     * Prefers the flagged city and falls back to the stored selectedAddress field.
     */
    public City getCurrentCity() {
        City active = getActiveAddress();
        return active != null ? active : getSelectedAddress();
    }

    public City getActiveCity() {
        return getActiveAddress();
    }

    /**
     * Flags and saves the matching city in the group first, then stores city in the field even
     * when no entry matched.
     */
    public void setCurrentCity(City city) {
        markAddressSelected(city);
        setSelectedAddress(city);
    }

    public void saveCity(City city) {
        GroupPrefs.saveSelectedCity(city);
    }

    public String getSavedSelectedCity() {
        return GroupPrefs.getSelectedCity();
    }

    public void setCityChanged(boolean changed) {
        setChanged(changed);
    }

    // The city's company is announced as the selection.
    public void notifyCityChanged(City city) {
        if (city != null && city.getCompany() != null) {
            selectionSubject.onNext(city.getCompany());
        }
    }

    public List<City> getCities(boolean distinct) {
        return getSelectedAddresses(distinct);
    }

    public Company getCurrentCompany() {
        return getSelectedServiceOrNull();
    }

    public Company getCompany() {
        return getSelectedServiceOrNull();
    }

    public Company getSelectedCompany() {
        return getSelectedServiceOrNull();
    }

    public List<Company> getCompanies() {
        return getServices();
    }

    public List<Company> getAvailableCompanies(City city) {
        return findServicesContaining(city);
    }

    public List<Company> getCompaniesForCity(City city) {
        return getServicesForAddress(city);
    }

    // The selected company's key: the one every request but get_group carries.
    public String getServiceKey() {
        return getSelectedServiceName();
    }

    public String getCalcClass() {
        return getSelectedServiceName();
    }

    /**
     * The numeric id as text, or null with no selection; setCompanyId compares against the same
     * String.valueOf form.
     */
    public String getSelectedServiceId() {
        Company selected = getSelectedServiceOrNull();
        return selected != null ? String.valueOf(selected.getId()) : null;
    }

    /**
     * Selects the first company whose id, as text, equals companyId; with no match the selection
     * stays unchanged.
     */
    public void setCompanyId(String companyId) {
        for (Company company : getServices()) {
            if (String.valueOf(company.getId()).equals(companyId)) {
                selectService(company);
                return;
            }
        }
    }

    // A city was picked: what depends on the selection loads again.
    public void selectStep() {
        setChanged(true);
        setPendingReload(true);
    }

    /**
     * Forces a reload on the io scheduler; success clears pendingReload, while an error is only
     * logged and the flag stays raised.
     */
    public void refresh() {
        reloadServices(true)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> setPendingReload(false), DebugLogger.getInstance()::logException);
    }
}
