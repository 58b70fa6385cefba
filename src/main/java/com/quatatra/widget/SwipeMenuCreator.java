/*
 * One callback that receives a SwipeMenu instance to fill.
 */
package com.quatatra.widget;

/**
 * SwipeMenuCreator，create SwipeMenu.
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
