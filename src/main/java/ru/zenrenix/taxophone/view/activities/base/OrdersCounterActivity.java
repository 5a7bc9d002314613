package ru.zenrenix.taxophone.view.activities.base;

/**
 * Base of the order screens (main, crew selection, special transport, finish).
 */
public abstract class OrdersCounterActivity extends BaseActivity {
}
