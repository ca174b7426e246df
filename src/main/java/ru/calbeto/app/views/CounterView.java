/*
 * Builds a vertical stack of three TextViews once, in the constructor, and afterwards only changes
 * their text, visibility and enabled state. bind is the entry point for a counter: it subscribes
 * this view, then resetState, showState and invalidate run in that order, since invalidate reads
 * the value from the counter that resetState stored. Change events never touch the views directly;
 * they wrap their data in a task for the navigator's runOnScreen.
 */
package ru.calbeto.app.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calbeto.app.TimeCounter;
import ru.calbeto.app.data.Controller;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.support.misc.TextSizer;

/**
 * Shows one TimeCounter inside a FrameLayout: its title, value and comment one under another.
 * Without a counter it shows only the value given to setValue. Changes of a bound counter come
 * through ItemListener and are redrawn on the UI thread by CounterUpdateTask and
 * CounterZeroStateTask.
 */
public final class CounterView implements ItemListener
{
	/**
	 * Replaced by every bind, so change events go through the navigator of the latest binding.
	 */
	private Controller navigator;
	/**
	 * Null until resetState; while null, invalidate keeps whatever text setValue last set.
	 */
	private TimeCounter counter;
	private LinearLayout layout;
	private TextView titleView;
	private TextView valueView;
	private TextView commentView;

	public CounterView(Controller navigator, Context context, FrameLayout frame)
	{
		this.navigator = navigator;
		this.layout = new LinearLayout(context);
		this.layout.setOrientation(LinearLayout.VERTICAL);
		this.titleView = new TextView(context);
		TextSizer.applyTitleTextSize(this.titleView);
		this.valueView = new TextView(context);
		TextSizer.applyMainTextSize(this.valueView);
		this.commentView = new TextView(context);
		TextSizer.applySmallTextSize(this.commentView);
		// Title and comment stay hidden until a counter with such texts is shown.
		this.titleView.setVisibility(View.GONE);
		this.commentView.setVisibility(View.GONE);
		this.layout.addView(this.titleView);
		this.layout.addView(this.valueView);
		this.layout.addView(this.commentView);
		// The layout joins the frame only here; constructing twice with one frame adds two stacks.
		frame.addView(this.layout);
	}

	/**
	 * Shows the counter and subscribes to its changes. The progress listener is accepted for the
	 * counter's events, which this view does not handle.
	 */
	public final void bind(Controller navigator, TimeCounter counter, CounterVisibility listener)
	{
		this.navigator = navigator;
		counter.setListener(this);
		// Must come before invalidate, which reads the value from the counter stored here.
		resetState(counter);
		showState(counter.getActiveFlag(), counter);
		invalidate();
	}

	/**
	 * Takes the counter as the one shown and sets its title and comment; an empty text hides its
	 * line.
	 */
	public final void resetState(TimeCounter counter)
	{
		this.counter = counter;
		showText(this.titleView, counter.title);
		showText(this.commentView, counter.comment);
	}

	private static void showText(TextView view, String text)
	{
		view.setText(text);
		// GONE removes the line from layout, so a counter without a comment leaves no blank gap.
		view.setVisibility(TextFormat.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
	}

	/**
	 * An inactive counter (flag 0) is drawn disabled.
	 */
	public final void showState(byte active, TimeCounter counter)
	{
		// Any flag other than 1 disables, so 2 or -1 draw disabled too.
		boolean enabled = active == 1;
		this.titleView.setEnabled(enabled);
		this.valueView.setEnabled(enabled);
		this.commentView.setEnabled(enabled);
	}

	public final void setValue(String value)
	{
		this.valueView.setText(value);
	}

	public final void updateCounter(String value)
	{
		setValue(value);
	}

	/**
	 * Redraws; a bound counter's value is read again, so a changed TimeCounter.value shows.
	 */
	public final void invalidate()
	{
		if (this.counter != null)
			setValue(this.counter.formatValue());
		this.layout.invalidate();
	}

	/**
	 * The counter crossed zero: its state is shown anew on the UI thread.
	 */
	@Override
	public final void onZeroCrossed(TimeCounter item)
	{
		this.navigator.runOnScreen(new CounterZeroStateTask(this, item));
	}

	/**
	 * The counter's text changed: the new text is shown on the UI thread.
	 */
	@Override
	public final void onItemChanged(TimeCounter item)
	{
		// The text is formatted on the calling thread when the event fires; only setting it waits
		// for the screen thread.
		this.navigator.runOnScreen(new CounterUpdateTask(this, item.formatValue()));
	}
}
