/*
 * Shows a scrollable vertical list of building level names over the map and lets a tap choose the
 * active level. attachToMap builds an IndoorControlModel from the map's indoor manager and
 * subscribes updateLevels to its level names and updateActiveLevel to its active index. The model,
 * both subscriptions and the manager all go into closeables, so detachFromMap can close them
 * together and drop the model. Rows are laid out bottom-up: child i of the container stands for
 * level childCount - 1 - i. Fade views at the top and bottom show how much content is hidden past
 * each edge.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import ru.alneria.sdk.R
import ru.alneria.sdk.ui.dp
import ru.alneria.sdk.ui.layoutParams
import kotlin.math.max
import kotlin.math.min

/**
 * Элемент управления Indoor. Позволяет переключать активный план здания.
 */
class IndoorControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : MapControl(context, attrs, defStyleAttr) {

    /**
     * Row height in dp, converted with context.dp by scrollToShowLevel; the same number sizes each
     * row in updateLevels.
     */
    private val elementHeight = 40

    private val control: View
    private val scrollView: ScrollView
    private val levelsContainer: ViewGroup
    private val topFade: View
    private val bottomFade: View

    /**
     * Everything opened in attachToMap, closed in insertion order and then cleared in
     * detachFromMap.
     */
    private val closeables = mutableListOf<AutoCloseable>()
    /**
     * Set only while attached; row clicks and updateLevels reach it through ?., so they do nothing
     * after detach.
     */
    internal var model: IndoorControlModel? = null

    init {
        inflate(context, R.layout.dgis_indoor_control, this)
        control = findViewById<View>(R.id.dgisIndoorControl).apply {
            clipToOutline = true
        }
        scrollView = findViewById(R.id.dgisIndoorControlScrollView)
        levelsContainer = findViewById(R.id.dgisIndoorControlLevelsContainer)
        topFade = findViewById<View>(R.id.dgisIndoorControlTopFade).apply { alpha = 0f }
        bottomFade = findViewById<View>(R.id.dgisIndoorControlBottomFade).apply { alpha = 0f }

        // Both scrolling and layout passes change how much content lies past each edge, so both
        // recompute the fades.
        scrollView.apply {
            viewTreeObserver.addOnScrollChangedListener {
                updateFade()
            }
            viewTreeObserver.addOnGlobalLayoutListener {
                updateFade()
            }
        }

        // Starts with no rows, which also hides the control until a building with several levels
        // arrives.
        updateLevels(listOf())
    }

    /**
     * Скроллит список уровней, чтобы отобразить активный уровень во всех случаях
     */
    internal fun scrollToShowLevel(levelIndex: Int) {
        val itemsCount = levelsContainer.childCount
        // The scroll math assumes five visible rows, so with five or fewer rows there is nothing
        // to scroll.
        if (itemsCount <= 5) {
            return
        }

        val itemHeightPx = context.dp(elementHeight)
        // Example: 8 rows of 100 px give scrollMax = 300, and level 6 (child 1) has levelOffset (8
        // - 1 - 6) * 100 = 100.
        val scrollMax = (itemsCount - 5) * itemHeightPx
        val levelOffset = (itemsCount - 1 - levelIndex) * itemHeightPx

        // If the row starts less than one row below the visible top, scroll so that one row stays
        // above it. With scrollY 200 and offset 100, this sets max(0, 0) = 0.
        if (levelOffset - scrollView.scrollY < itemHeightPx) {
            scrollView.scrollY = max(0, levelOffset - itemHeightPx)
        }

        // If the row is more than three rows below the visible top, move it to the fourth slot,
        // capped at scrollMax. Level 0 at offset 700 with scrollY 0 gives min(300, 400) = 300.
        if (levelOffset - scrollView.scrollY > 3 * itemHeightPx) {
            scrollView.scrollY = min(scrollMax, levelOffset - 3 * itemHeightPx)
        }
    }

    /**
     * Accent text and overlay background mark the active row; every other row is reset. A null
     * index clears all rows.
     */
    private fun highlightLevel(levelIndex: Int?) {
        for (childIndex in 0 until levelsContainer.childCount) {
            val levelText = levelsContainer.getChildAt(childIndex) as TextView
            // Converts the child position back to a level index because the rows are stored in
            // reverse order.
            val isHighlighted =
                levelIndex != null && levelsContainer.childCount - 1 - childIndex == levelIndex

            levelText.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (isHighlighted) {
                        R.color.dgis_map_control_text_accented
                    } else {
                        R.color.dgis_map_control_text
                    },
                ),
            )
            levelText.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    if (isHighlighted) {
                        R.color.dgis_map_control_overlay
                    } else {
                        android.R.color.transparent
                    },
                ),
            )
        }
    }

    private fun updateActiveLevel(levelIndex: Int?) {
        highlightLevel(levelIndex)
        levelIndex?.let { scrollToShowLevel(it) }
    }

    private fun updateFade() {
        val topSpace = scrollView.scrollY
        // Height of content hidden below the viewport.
        val bottomSpace = scrollView.getChildAt(0).height - scrollView.height - scrollView.scrollY
        // Alpha grows from 0 to 1 as hidden content approaches the fade view's own height; 20 px
        // hidden under a 40 px fade gives 0.5.
        topFade.alpha = min(max(0f, topSpace / topFade.height.toFloat()), 1f)
        bottomFade.alpha = min(max(0f, bottomSpace / bottomFade.height.toFloat()), 1f)
    }

    /**
     * Rebuilds every row from scratch and resets the scroll position, so no stale rows or offsets
     * survive a building change.
     */
    private fun updateLevels(levels: List<String>) {
        levelsContainer.removeAllViews()
        scrollView.scrollY = 0
        control.isGone = levels.isEmpty()

        // Reversed so that the first level sits at the bottom of the list.
        levels.asReversed().forEachIndexed { index, level ->
            val levelView = TextView(context).apply {
                text = level
                setSingleLine()

                setTextColor(
                    ContextCompat.getColor(context, R.color.dgis_map_control_text),
                )
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

                layoutParams = context.layoutParams(
                    LayoutParams.MATCH_PARENT,
                    elementHeight,
                )

                gravity = Gravity.CENTER

                setOnClickListener {
                    // Maps the reversed position back to the model index. With 3 levels, position
                    // 0 shows levels[2] and reports 2.
                    model?.onLevelClicked(levels.size - 1 - index)
                }
            }
            levelsContainer.addView(levelView)
        }

        // The rows were just recreated, so the current active index is applied to them again.
        model?.activeLevelIndex?.value?.let { activeIndex ->
            highlightLevel(activeIndex)
            // The scroll is posted to run after this update returns, instead of while the
            // container is being rebuilt.
            post {
                scrollToShowLevel(activeIndex)
            }
        }
    }

    override fun attachToMap(map: Map) {
        val indoorManager = map.indoorManager
        model = IndoorControlModel(indoorManager).also {
            closeables.apply {
                add(it)
                add(it.levelNames.connect(::updateLevels))
                add(it.activeLevelIndex.connect(::updateActiveLevel))
            }
        }
        // The manager is kept so that detach closes it along with the model and its subscriptions.
        closeables.add(indoorManager)
    }

    override fun detachFromMap(map: Map) {
        for (closeable in closeables) {
            closeable.close()
        }

        closeables.clear()
        model = null
    }
}
