package ru.alneria.sdk.directory

import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.Duration
import ru.alneria.sdk.LevelId
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Объект справочника.
 */
class DirectoryObject(handle: Long) : NativeObject(handle) {

    /**
     * Computed natively on each call with the requested formatting type; null when no address can
     * be formatted.
     */
    external fun formattedAddress(formattingType: FormattingType): FormattedAddress?

    /**
     * Позиция маркера.
     */
    val markerPosition: GeoPointWithElevation?
        get() = this._markerPosition()

    /**
     * Список, содержащий названия типов организации на текущем языке.
     */
    val types: List<ObjectType>?
        get() = this._types()

    /**
     * Название организации на текущем языке.
     */
    val title: String?
        get() = this._title()

    /**
     * Дополнительная информация об организации. Например: филиал, этаж, номер.
     */
    val titleAddition: String?
        get() = this._titleAddition()

    /**
     * Краткое описание организации.
     */
    val subtitle: String?
        get() = this._subtitle()

    /**
     * Статус работы организации.
     */
    val workStatus: WorkStatus?
        get() = this._workStatus()

    /**
     * Смещение таймзоны.
     */
    val timeZoneOffset: Duration?
        get() = this._timeZoneOffset()

    /**
     * Контактные данные организации.
     */
    val contactInfos: List<ContactInfo>?
        get() = this._contactInfos()

    /**
     * Отзывы об организации.
     */
    val reviews: Reviews?
        get() = this._reviews()

    /**
     * Информация о местоположении организации.
     */
    val address: Address?
        get() = this._address()

    /**
     * Парковочная информация об организации.
     */
    val parkingInfo: ParkingInfo?
        get() = this._parkingInfo()

    /**
     * Идентификатор организации.
     */
    val id: DgisObjectId?
        get() = this._id()

    /**
     * Идентификатор этажа организации.
     */
    val levelId: LevelId?
        get() = this._levelId()

    /**
     * Время работы организации.
     */
    val openingHours: OpeningHours?
        get() = this._openingHours()

    /**
     * Список атрибутов для фильтрации и дополнительной информации об организации.
     */
    val attributes: List<Attribute>?
        get() = this._attributes()

    /**
     * контекстные атрибуты организации
     */
    val contextAttributes: List<Attribute>?
        get() = this._contextAttributes()

    /**
     * Информация об этажах здания.
     */
    val buildingLevels: BuildingLevels?
        get() = this._buildingLevels()

    /**
     * Информация о подъездах здания.
     */
    val buildingEntrances: List<EntranceInfo>?
        get() = this._buildingEntrances()

    /**
     * The garbage collector calls this as a last resort to release the native handle; closing
     * explicitly frees it sooner.
     */
    protected fun finalize() {
        // Releases the native handle, after which the external getters must not be called.
        close()
    }

    /**
     * Native accessors backing the public properties; each returns null when the data is absent.
     */
    private external fun _address(): Address?

    private external fun _attributes(): List<Attribute>?

    private external fun _contactInfos(): List<ContactInfo>?

    private external fun _id(): DgisObjectId?

    private external fun _levelId(): LevelId?

    private external fun _markerPosition(): GeoPointWithElevation?

    private external fun _openingHours(): OpeningHours?

    private external fun _parkingInfo(): ParkingInfo?

    private external fun _reviews(): Reviews?

    private external fun _subtitle(): String?

    private external fun _timeZoneOffset(): Duration?

    private external fun _title(): String?

    private external fun _titleAddition(): String?

    private external fun _types(): List<ObjectType>?

    private external fun _workStatus(): WorkStatus?

    private external fun _buildingLevels(): BuildingLevels?

    private external fun _buildingEntrances(): List<EntranceInfo>?

    private external fun _contextAttributes(): List<Attribute>?

    companion object
}
