/*
 * A full-screen view for one bundle's history, with a map at the back and a draggable panel in
 * front. The panel has top, middle and bottom containers over a dimming background. Construction
 * inflates the layout, binds the containers, builds the child views and wires touch routing; the
 * map is created and the child views are placed only when the view is attached to a window. The
 * shared currentAnimationState (NONE, STATE or ATTRS) controls back handling, whether container
 * touches are handled, and whether map touches are forwarded. State changes run as transitions
 * through StatusTransitionAnimator and QueueDispatcher. The request callbacks depend on order:
 * onRequestFinished sets a pending flag, and only one following onRequestAccepted or
 * onRequestCancelled acts on it.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import dragparams.DragParams
import dragparams.DragParamsFactory
import app.ui.special_transport.OrderStateListener
import java.util.concurrent.ConcurrentHashMap
import app.map.markers.CreateOrderMapSetup
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator
import ru.zenrenix.taxophone.view.activities.NorneRexActivity
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import nornerex.StatusTransitionAnimator
import app.animation.QueueDispatcher
import ui.widgets.OverScrollView
import ui.widgets.SwipeGestureDetector
import ui.widgets.SwipeGestureDetector.SwipeDirection

/**
 * Implements the listener interfaces of its own child views and the map touch layer. Those views
 * call back here, and every callback ends up changing the containers or currentAnimationState.
 */
class BundlesHistoryDetailView(context: Context) : OverScrollView(context), MapViewTouchableLayer.TouchListener,
                                                   JaldaToBottomView2.BundleActionListener,
                                                   JaldaToBundleInfoView2.AttrClickListener,
                                                   JaldaToCrewInfoView2.OrderListener, OrderStateListener
{

    // Filled by ButterKnife.bind in initViews. These fields are lateinit, so reading one before
    // the layout is inflated throws.
    @BindView(R.id.root_view) lateinit var rootView: ConstraintLayout
    @BindView(R.id.draggable_container) lateinit var draggableContainer: FrameLayout
    @BindView(R.id.map_container) lateinit var mapContainer: FrameLayout
    @BindView(R.id.top_container) lateinit var topContainer: InterceptableFrameLayout
    @BindView(R.id.middle_container) lateinit var middleContainer: InterceptableFrameLayout
    @BindView(R.id.bottom_container) lateinit var bottomContainer: FrameLayout
    @BindView(R.id.background_view) lateinit var backgroundView: View
    @BindView(R.id.map_view_touchable_layer) lateinit var mapViewTouchableLayer: MapViewTouchableLayer

    // These three are assigned in setupRootLayout. The root's first global layout later pushes its
    // height into complexAnimatorController.
    private lateinit var complexAnimatorController: StatusTransitionAnimator
    private lateinit var transitionController: QueueDispatcher
    private lateinit var dragAnimator: ContainerDragAnimator

    private lateinit var bundleInfoView: JaldaToBundleInfoView2

    private lateinit var crewInfoView: JaldaToCrewInfoView2

    private lateinit var attributesListView: MenuSpecTransportAttrsListView2

    private lateinit var bottomView: JaldaToBottomView2

    // Assigned once in initGestureDetector. It receives touches only while dragDirection is null
    // or NOT_DETECTED.
    private lateinit var gestureDetector: SwipeGestureDetector
    // Set only by the detector's onSwipe and reset to NOT_DETECTED on UP or CANCEL in a container.
    // It stays null until the first swipe is recognised.
    private var dragDirection: SwipeGestureDetector.SwipeDirection? = null

    // NONE means the panel is collapsed and the map takes touches. STATE shows bundle info in the
    // middle. ATTRS shows the attributes list, and container touches are ignored while it is
    // active.
    var currentAnimationState: DisplayMode = DisplayMode.NONE

    // Measured once on this view's first layout. Bottom padding is applied only after both heights
    // are nonzero.
    private var bottomViewHeight: Int = 0

    private var crewInfoViewHeight: Int = 0

    // Copied into bundleInfoView only by bindBundleInfo on attach, together with workType,
    // workTypes and orderBundles.
    private var currentBundle: OrderBundle? = null

    private var workType: WorkType? = null

    private var orderBundles: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>? = null


    private var workTypes: List<WorkType>? = null

    /** Флаг: перетаскивание уже начато хотя бы раз. Нужен для корректной обработки MOVE */
    private var dragStarted = false

    // Raised by onRequestFinished and cleared by the first later onRequestAccepted or
    // onRequestCancelled. A second accept or cancel in a row does nothing beyond clearing
    // dragStarted.
    private var middlePending = false

    private var mapView: MapViewBase? = null

    private var backClickHandler: (() -> Unit)? = null

    private var orderSelectListener: ((Long) -> Unit)? = null


    // Source for findOrderById. The first entry's state also sets the initial status text in
    // setOrders.
    private var orders: List<JaldaToOrder>? = null

    // @Keep stops code shrinkers from removing or renaming these constants.
    @Keep
    enum class DisplayMode {
        STATE,
        ATTRS,
        NONE
    }

    init
    {
        // Runs after the OverScrollView constructor, so context is already available.
        initViews()
    }

    // -------------------------------------------------------------------------
    // Инициализация
    // -------------------------------------------------------------------------

    private fun initViews()
    {
        // With attachToRoot set to true, the layout's children are added straight into this view.
        // ButterKnife.bind must come after the inflate so the ids resolve.
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_detail_view, this, true)
        ButterKnife.bind(this)

        // Order matters here. The child views must exist before setupLayoutListeners registers on
        // them. The animators created in setupRootLayout must exist before any touch reaches the
        // drag listeners.
        createChildViews()
        setupBackgroundClick()
        setupLayoutListeners()
        initGestureDetector()
        setupRootLayout()
        setupDragListener()
        setupContainerTouch(topContainer)
        setupContainerTouch(middleContainer)
    }

    private fun createChildViews()
    {
        // Only crewInfoView gets its listener at creation. bottomView and bundleInfoView are wired
        // in bindListeners when the view is attached.
        crewInfoView = JaldaToCrewInfoView2(context).apply {
            setListener(this@BundlesHistoryDetailView)
        }
        bundleInfoView = JaldaToBundleInfoView2(context)
        attributesListView = MenuSpecTransportAttrsListView2(context)
        bottomView = JaldaToBottomView2(context)
    }

    private fun setupBackgroundClick()
    {
        backgroundView.setOnClickListener {
            // Only a visible background reacts. handleBackPress then collapses from STATE or
            // returns from ATTRS to STATE.
            if (backgroundView.visibility == VISIBLE) handleBackPress()
        }
    }

    private fun setupRootLayout()
    {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener
        {
            override fun onGlobalLayout()
            {
                // Unregistering makes this run once. By the time it fires,
                // complexAnimatorController has been assigned further down in the same method.
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                complexAnimatorController.updateHeaderHeight(rootView)
            }
        })

        complexAnimatorController = StatusTransitionAnimator(rootView)
        transitionController = QueueDispatcher()
        dragAnimator = ContainerDragAnimator()
    }

    private fun initGestureDetector()
    {
        // The subclass only records the detected direction. The touch listeners read dragDirection
        // to decide how to route MOVE events.
        gestureDetector = object : SwipeGestureDetector(context)
        {
            override fun onSwipe(direction: SwipeDirection)
            {
                dragDirection = direction
            }
        }
    }

    // -------------------------------------------------------------------------
    // Слушатели layout-событий bottomView и crewInfoView
    // -------------------------------------------------------------------------

    private fun setupLayoutListeners()
    {
        // Each view stores its own height and then retries the padding. Only the second of the two
        // layouts actually sets the padding.
        setupLayoutListener(bottomView, { h -> bottomViewHeight = h })
        {
            applyBottomPadding()
        }

        setupLayoutListener(crewInfoView, { h -> crewInfoViewHeight = h })
        {
            applyBottomPadding()
        }
    }

    // The lambdas are crossinline because they are called from inside an anonymous listener
    // object, not directly in the inlined body.
    private inline fun setupLayoutListener(view: View, crossinline setter: (Int) -> Unit, crossinline callback: () -> Unit)
    {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener
        {
            override fun onGlobalLayout()
            {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // measure(0, 0) passes UNSPECIFIED specs, so measuredHeight is the height the view
                // asks for and is not limited by its parent. The listener is removed first, so
                // later height changes are not tracked.
                view.measure(0, 0)
                setter(view.measuredHeight)
                callback()
            }
        })
    }

    // -------------------------------------------------------------------------
    // Публичный API — перемещения бандла
    // -------------------------------------------------------------------------

    override fun onRequestFinished()
    {
        // Marks a pending request and empties the middle container, resetting its drag offset so
        // an accept starts from a clean position.
        middlePending = true

        middleContainer.visibility = VISIBLE
        dragAnimator.reset(middleContainer)
        middleContainer.removeAllViews()
    }

    override fun onRequestAccepted()
    {
        // Without a pending request only the drag flag is cleared, so a stray accept never reopens
        // the panel.
        if (!middlePending)
        {
            dragStarted = false
            return
        }
        middlePending = false

        middleContainer.visibility = VISIBLE

        // Убеждаемся что bundleInfoView присоединён к middleContainer
        if (middleContainer.indexOfChild(bundleInfoView) == -1)
        {
            // bundleInfoView may have been removed by onRequestFinished or replaced by
            // attributesListView, so it is re-added only when it is missing.
            showViewInGroup(R.id.middle_container, bundleInfoView)
        }

        // Восстанавливаем позицию и alpha контейнера
        dragAnimator.expand(middleContainer)
        dragAnimator.reset(middleContainer)

        // Показываем фон
        if (backgroundView.visibility != VISIBLE)
        {
            backgroundView.visibility = VISIBLE
        }
        // currentView can be null, in which case no alpha is restored.
        dragAnimator.currentView()?.let { if (it.alpha < 1f) it.alpha = 1f }

        // Показываем bundleInfoView
        if (bundleInfoView.visibility != VISIBLE)
        {
            bundleInfoView.visibility = VISIBLE
        }
        if (bundleInfoView.alpha < 1f)
        {
            // Fades run only when a view is partly transparent, taking 150 ms each. A view that is
            // already opaque is left alone.
            bundleInfoView.animate().alpha(1f).setDuration(150).start()
        }
        if (backgroundView.alpha < 1f)
        {
            backgroundView.animate().alpha(1f).setDuration(150).start()
        }

        bundleInfoView.onReadyToShow()
        // STATE lets a back press or onCancelRequested collapse the panel through animateToNone,
        // and keeps container touches enabled.
        currentAnimationState = DisplayMode.STATE
        dragStarted = false
    }

    override fun onRequestCancelled()
    {
        if (!middlePending)
        {
            dragStarted = false
            return
        }
        middlePending = false

        // Убираем контент из середины
        middleContainer.visibility = GONE
        // Mirror of the accept path: the middle content is dropped and the container is collapsed
        // and reset.
        middleContainer.removeAllViews()
        dragAnimator.collapse(middleContainer)
        dragAnimator.reset(middleContainer)

        // Восстанавливаем crewInfoView в topContainer
        if (topContainer.indexOfChild(crewInfoView) == -1)
        {
            crewInfoView.visibility = VISIBLE
            crewInfoView.alpha = 1f
            showViewInGroup(R.id.top_container, crewInfoView)
        }
        dragAnimator.currentView()?.let { if (it.alpha < 1f) it.alpha = 1f }
        if (backgroundView.alpha > 0f)
        {
            // Visibility changes to GONE only when the fade ends. Until then the background is
            // still VISIBLE and its click handler can still call handleBackPress.
            backgroundView.animate().alpha(0f).setDuration(150).withEndAction {
                backgroundView.visibility = GONE
            }.start()
        }
        bottomView.onReadyToShow()
        bundleInfoView.onReadyToShow()

        currentAnimationState = DisplayMode.NONE
        dragStarted = false
    }

    // -------------------------------------------------------------------------
    // bottomView — обратный вызов
    // -------------------------------------------------------------------------

    override fun onOrderSelected(orderId: Long)
    {
        // The map is locked before any check, so it ends up locked even when orders is empty or
        // the id is unknown.
        mapView?.setMapLocked(true)

        if (orders.isNullOrEmpty())
        {
            return
        }

        // An id with no match leaves everything unchanged, apart from the map lock already set
        // above.
        val selected = findOrderById(orderId)

        if (selected != null)
        {
            // The outside listener hears the selection before the status text and bundleInfoView
            // are updated.
            orderSelectListener?.invoke(orderId)
            crewInfoView.setStatusText(JaldaToOrder.getStatusText(selected.state))
            bundleInfoView.jaldaToOrder = selected
            bundleInfoView.onReadyToShow()
        }
    }

    override fun onCloseRequested()
    {
        // The state changes before the transition runs. STATE allows interaction, so touches are
        // handled again during the animation.
        currentAnimationState = DisplayMode.STATE

        val collapseTransitions = complexAnimatorController.createQueue()

        // No start action is given. The end action puts crewInfoView back in the top container,
        // restores alpha, switches the bottom view to HISTORY and shows the top container.
        val stateTransitions = complexAnimatorController.createTransitions(
            NorneRexActivity.DisplayMode.STATE,
            null, {
            showViewInGroup(R.id.top_container, crewInfoView)
            bundleInfoView.alpha = 1f
            crewInfoView.alpha = 1f
            bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)
            bottomView.onReadyToShow()
            bundleInfoView.onReadyToShow()
            crewInfoView.onReadyToShow()
            AnimationUtils.animateShow(topContainer)
        })

        // The trailing block puts bundleInfoView back in the middle container and shows the
        // draggable container's first child again.
        transitionController.start(
            stateTransitions,
            collapseTransitions
        ) {
            showViewInGroup(R.id.middle_container, bundleInfoView)
            setDraggableChildVisibility(true)
        }
    }

    override fun onAttrClick()
    {
        // ATTRS makes isInteractionAllowed false, so the container and drag touch listeners ignore
        // events until the state changes back.
        currentAnimationState = DisplayMode.ATTRS

        val collapseTransitions = complexAnimatorController.createQueue()

        // The start action hides bottomView. The end action empties topContainer, which removes
        // crewInfoView, and switches the bottom view to ATTRS.
        val attrsTransitions = complexAnimatorController.createTransitions(
            NorneRexActivity.DisplayMode.ATTRS,
            { AnimationUtils.animateHide(bottomView) },
            {
                topContainer.removeAllViews()
                bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ATTRS)
                bottomView.onReadyToShow()
                attributesListView.alpha = 1f
            }
        )

        transitionController.start(
            attrsTransitions,
            collapseTransitions
        ) {
            showViewInGroup(R.id.middle_container, attributesListView)
            // INVISIBLE rather than GONE, so the hidden child still takes up its layout space.
            setDraggableChildVisibility(false)
        }
    }

    // -------------------------------------------------------------------------
    // Жизненный цикл View
    // -------------------------------------------------------------------------

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()
        // bindBundleInfo copies the fields as they are at this moment. Setters called after attach
        // reach bundleInfoView only on the next attach.
        attachMapView()
        bindListeners()
        attachCrewInfo()
        bindBundleInfo()
        attachBottomView()
    }

    override fun onDetachedFromWindow()
    {
        // The map views are removed before super, but mapView keeps pointing at the removed map
        // until releaseMap clears it or the next attach replaces it.
        mapContainer.removeAllViews()
        super.onDetachedFromWindow()
    }

    override fun onReadyToShow()
    {
    }

    // -------------------------------------------------------------------------
    // Публичные методы
    // -------------------------------------------------------------------------

    fun showCrewInfo()
    {
        // The pager is refreshed before crewInfoView is made visible.
        crewInfoView.refreshPager()
        crewInfoView.setVisibility(VISIBLE)
    }


    fun refreshMap()
    {
        // Does nothing while no map exists, for example before attach or after releaseMap.
        mapView?.onResumeMap()
    }

    fun handleBackPress()
    {
        // In NONE a back press does nothing here.
        if (currentAnimationState == DisplayMode.STATE)
        {
            animateToNone()
        }
        else if (currentAnimationState == DisplayMode.ATTRS)
        {
            onCloseRequested()
        }
    }

    override fun onCancelRequested()
    {
        // Outside STATE the outside handler decides what happens. If no handler is set, nothing
        // happens.
        if (currentAnimationState == DisplayMode.STATE)
        {
            animateToNone()
        }
        else
        {
            backClickHandler?.invoke()
        }
    }

    fun releaseMap()
    {
        // The map is locked and its listener detached before release. Clearing the reference
        // afterwards makes every later mapView?. call a no-op.
        mapView?.apply {
            setMapLocked(true)
            setListener(null)
            release()
        }
        mapView = null
    }

    // -------------------------------------------------------------------------
    // TouchListener карты
    // -------------------------------------------------------------------------

    override fun onMapTouch(event: MotionEvent)
    {
        // Map gestures are forwarded only while the panel is collapsed. In STATE or ATTRS they are
        // dropped.
        if (currentAnimationState == DisplayMode.NONE)
        {
            mapContainer.dispatchTouchEvent(event)
        }
    }

    override fun onMapTouchStart(event: MotionEvent)
    {
    }

    override fun onMapTouchEnd(event: MotionEvent)
    {
    }

    // -------------------------------------------------------------------------
    // Жесты перетаскивания
    // -------------------------------------------------------------------------

    private fun setupDragListener()
    {
        // The listener always returns true, so the draggable container consumes every event, even
        // while ATTRS blocks handling.
        draggableContainer.setOnTouchListener { _, event ->
            if (event != null && isInteractionAllowed())
            {
                when (event.action)
                {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP ->
                    {
                        // Both DOWN and UP go to the animator and set dragStarted. The flag is
                        // cleared again by the accept and cancel callbacks.
                        dragStarted = true
                        dragAnimator.handleDrag(buildDragParams(event), this@BundlesHistoryDetailView)
                    }

                    MotionEvent.ACTION_MOVE ->
                    {
                        if (dragStarted)
                        {
                            when (dragDirection)
                            {
                                // A downward drag is passed on only while the middle container is
                                // taller than its collapsed height. An upward drag is always
                                // passed on, and an undetected direction moves nothing.
                                SwipeDirection.DOWN -> if (middleContainer.height > dragAnimator.collapsedHeight())
                                {
                                    dragAnimator.handleDrag(buildDragParams(event), this@BundlesHistoryDetailView)
                                }

                                SwipeDirection.UP -> dragAnimator.handleDrag(buildDragParams(event), this@BundlesHistoryDetailView)
                                else ->
                                {
                                }
                            }
                        }
                    }
                }
                // The detector keeps getting events only until it reports a direction. After that
                // the stored direction is used until a container resets it.
                if (dragDirection == null || dragDirection == SwipeDirection.NOT_DETECTED)
                {
                    gestureDetector.handleTouch(event)
                }
            }
            true
        }
    }

    private fun setupContainerTouch(container: ViewGroup)
    {
        container.setOnTouchListener { _, event ->
            if (event != null && isInteractionAllowed())
            {
                when (event.action)
                {
                    // DOWN goes to both the draggable container and the first child, so each sees
                    // the start of the gesture.
                    MotionEvent.ACTION_DOWN ->
                    {
                        dispatchToDraggable(event)
                        dispatchToChild(container, event)
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    {
                        // performClick runs on UP only. Both UP and CANCEL still reach the drag
                        // logic and the child.
                        if (event.action == MotionEvent.ACTION_UP) container.performClick()
                        dispatchToDraggable(event)
                        dispatchToChild(container, event)
                        // Resetting the direction makes the next gesture start detection again.
                        dragDirection = SwipeDirection.NOT_DETECTED
                    }

                    MotionEvent.ACTION_MOVE ->
                    {
                        // Once a vertical swipe is detected, moves drive the drag only. Before
                        // that they go to the child, so its own gestures keep working.
                        if (isDragging()) dispatchToDraggable(event) else dispatchToChild(
                            container,
                            event
                        )
                    }
                }
                if (dragDirection == null || dragDirection == SwipeDirection.NOT_DETECTED)
                {
                    gestureDetector.handleTouch(event)
                }
            }
            // Returning false lets the event continue through the normal dispatch.
            false // не потребляем событие
        }
    }

    // -------------------------------------------------------------------------
    // Вспомогательные методы
    // -------------------------------------------------------------------------

    private fun attachMapView()
    {
        // A new factory and map are created on every attach, and any earlier mapView reference is
        // overwritten.
        val factory: CreateOrderMapSetup = CreateOrderMapSetup()

        mapView = factory.createMap(context, null)

        val map = mapView

        // When createMap returns null, the touch layer gets no listener and map touches are never
        // forwarded.
        if (map != null && mapContainer.indexOfChild(map) == -1)
        {
            mapContainer.addView(map)

            map.setShouldUseCoordinatesCorrection(true)
            mapViewTouchableLayer.setListener(this)
            mapViewTouchableLayer.setMapUserInteractionEnabled(true)
            map.setMapVisible(true)
        }
    }

    private fun bindListeners()
    {
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)
        bottomView.setListener(this)
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.HISTORY)

        bundleInfoView.listener = this
    }

    private fun attachCrewInfo()
    {
        // Adding only when absent avoids inserting the same child twice when the view is attached
        // again.
        if (topContainer.indexOfChild(crewInfoView) == -1)
            showViewInGroup(R.id.top_container, crewInfoView)
    }

    private fun bindBundleInfo()
    {
        bundleInfoView.currentBundle = currentBundle
        bundleInfoView.workType = workType
        bundleInfoView.workTypes = workTypes
        bundleInfoView.orderBundles = orderBundles
    }

    private fun attachBottomView()
    {
        if (bottomContainer.indexOfChild(bundleInfoView) == -1)
            showViewInGroup(R.id.bottom_container, bottomView)
    }

    private fun animateToNone()
    {
        // The background fade is passed to start as the second queue, and its end action sets the
        // background to GONE.
        val delayedCleanupAction = complexAnimatorController.fadeBackground(false) {
            backgroundView.visibility = GONE
        }

        val transitions = complexAnimatorController.createTransitions(NorneRexActivity.DisplayMode.NONE, null, {
            middleContainer.removeAllViews()
        })

        // currentAnimationState becomes NONE only when the run completes. Until then it stays
        // STATE, so a back press during the animation starts animateToNone again.
        transitionController.start(transitions, delayedCleanupAction) {
            currentAnimationState = DisplayMode.NONE
        }
    }

    /**
     * Управляет видимостью первого дочернего view в [draggableContainer].
     */
    private fun setDraggableChildVisibility(visible: Boolean)
    {
        // Only the child at index 0 is affected. An empty container is left unchanged.
        var context = draggableContainer.getChildAt(0)

        if (context != null)
        {
            context.visibility = if (visible)
            {
                VISIBLE
            }
            else
            {
                View.INVISIBLE
            }
        }
    }

    private fun applyBottomPadding()
    {
        // Both heights are required. For example, bottom 200, crew 150 and an inset of 48 give a
        // padding of 398.
        if (bottomViewHeight == 0 || crewInfoViewHeight == 0) return
        val paddingBottom = bottomViewHeight + crewInfoViewHeight + AnimationUtils.getBottomInset()
        mapView?.setBottomPadding(paddingBottom)
    }

    fun getCurrentBundle(): OrderBundle?
    {
        return currentBundle
    }

    // The value is only stored here and reaches bundleInfoView on the next attach through
    // bindBundleInfo.
    fun setCurrentBundle(currentBundle: OrderBundle?)
    {
        this.currentBundle = currentBundle
    }

    fun setOrders(orders: List<JaldaToOrder>?)
    {
        this.orders = orders
        crewInfoView.setOrders(orders)
        // The indicator appears only with two or more orders. A single order or null hides it.
        crewInfoView.setOrdersIndicatorVisible(orders != null && orders.size > 1)

        if (orders.isNullOrEmpty())
        {
            // Null or empty orders clear the status text. Otherwise the first order's state is
            // shown.
            crewInfoView.setStatusText(null)
        }
        else
        {
            val status = orders[0].state

            crewInfoView.setStatusText(JaldaToOrder.getStatusText(status))
        }
    }

    fun getWorkType(): WorkType?
    {
        return workType
    }

    fun setWorkType(workType: WorkType?)
    {
        this.workType = workType
    }


    fun setOrderBundles(orderBundles: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>?)
    {
        this.orderBundles = orderBundles
    }

    fun getOrderBundles(): ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>?
    {
        return orderBundles
    }

    fun getWorkTypes(): List<WorkType>?
    {
        return workTypes
    }

    fun setWorkTypes(workTypes: List<WorkType>?)
    {
        this.workTypes = workTypes
    }

    // Only the first child receives the event, so any other children of the container never see
    // it.
    private fun dispatchToChild(group: ViewGroup, event: MotionEvent?)
    {
        if (event != null && group.childCount > 0)
        {
            val viewById = group.getChildAt(0)

            if (viewById != null)
            {
                viewById.dispatchTouchEvent(event)
            }
        }
    }

    private fun dispatchToDraggable(event: MotionEvent?)
    {
        if (event != null)
        {
            // Dispatching into draggableContainer runs its touch listener, so the same event goes
            // through the drag logic there as well.
            draggableContainer.dispatchTouchEvent(event)
        }
    }

    // ATTRS is the only state that blocks interaction.
    private fun isInteractionAllowed() = currentAnimationState == DisplayMode.STATE || currentAnimationState == DisplayMode.NONE

    private fun isDragging(): Boolean
    {
        val ctx = dragDirection
        // Both null and NOT_DETECTED count as not dragging.
        return ctx == SwipeDirection.DOWN || ctx == SwipeDirection.UP
    }

    private fun buildDragParams(event: MotionEvent): DragParams
    {
        // Every container and the current event are packed into the params, so the animator can
        // move and fade them together.
        val createParams: DragParams = DragParamsFactory.obtain()

        createParams.rootView = rootView
        createParams.draggableContainer = draggableContainer
        createParams.topContainer = topContainer
        createParams.middleContainer = middleContainer
        createParams.bottomContainer = bottomContainer
        createParams.backgroundView = backgroundView
        createParams.event = event

        return createParams
    }

    private fun findOrderById(id: Long): JaldaToOrder?
    {
        // forEach is inline, so return it exits findOrderById with the first order whose orderId
        // matches.
        orders?.forEach {
            if (it.orderId == id)
            {
                return it
            }
        }
        return null
    }

    fun getBackClickHandler(): (() -> Unit)?
    {
        return this.backClickHandler
    }

    // Called from onCancelRequested in any state other than STATE. A null value turns that path
    // into a no-op.
    fun setBackClickHandler(value: (() -> Unit)?)
    {
        this.backClickHandler = value
    }

    fun getOrderSelectListener(): ((Long) -> Unit)?
    {
        return this.orderSelectListener
    }

    // Invoked with the id from onOrderSelected, but only when that id matches an order in orders.
    fun setOrderSelectListener(value: ((Long) -> Unit)?)
    {
        this.orderSelectListener = value
    }
}
