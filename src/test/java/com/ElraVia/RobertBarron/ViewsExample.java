/*
 * Builds one activity from the example layout, gives its list a five-row adapter whose rows ask
 * for dividers on odd positions, applies a 24 px top inset and lays the tree out at 320 x 470 px.
 * show() then draws that tree twice, first into a RenderNode's recording canvas and then into a
 * bitmap saved as PNG. It prints the sizes, focus, tint, row tops and visibility the custom views
 * reached. ViewsTest reuses inflate() so its assertions start from the same laid-out tree.
 */
package com.ElraVia.RobertBarron;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example of README.md: inflates the custom views that no screen uses from
 * res/layout/views_example.xml, draws them to target/views-example.png and prints what each did.
 * Not one of the tests: run it with -Dtest=ViewsExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsExample
{
	/**
	 * A list row that asks for a divider on odd positions.
	 */
	static final class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerCheck
	{
		Row(View view)
		{
			super(view);
		}

		@Override
		public boolean shouldDivide()
		{
			// getLayoutPosition() is the row's place in the latest layout, so of the five rows
			// only 1 and 3 get a divider.
			return getLayoutPosition() % 2 == 1;
		}
	}

	/**
	 * An activity showing views_example.xml, laid out at 320 x 470 px under a 24 px top inset, its
	 * list holding five rows under a SelectiveDividerItemDecoration.
	 */
	static Activity inflate()
	{
		// setup() drives the activity through create, start and resume before any theme or content
		// is set.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The theme must be in place before setContentView, because inflation resolves the
		// layout's theme attributes at that moment.
		activity.setTheme(R.style.AppTheme);
		activity.setContentView(R.layout.views_example);
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.divided_list);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// Added before the adapter and as the only decoration, so it sits at index 0, where
		// ViewsTest reads it with getItemDecorationAt(0).
		list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
		list.setAdapter(new RecyclerView.Adapter<Row>()
		{
			@Override
			public Row onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new Row(new TextView(parent.getContext()));
			}

			@Override
			public void onBindViewHolder(Row row, int position)
			{
				((TextView)row.itemView).setText("Row " + position);
			}

			@Override
			public int getItemCount()
			{
				return 5;
			}
		});
		View root = activity.findViewById(R.id.scrim_frame);
		// The inset is dispatched before any measure, so views that react to insets already know
		// the 24 px top band when the passes below size them.
		root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build());
		// Two passes, as a device's frames give: the list fills its rows once it knows its height.
		for (int pass = 0; pass < 2; pass++)
		{
			// Both specs are EXACTLY, so the root is forced to 320 x 470 whatever its layout
			// params say.
			root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 320, 470);
		}
		return activity;
	}

	@Test
	public void show() throws Exception
	{
		Activity activity = inflate();
		View root = activity.findViewById(R.id.scrim_frame);

		// Recording into a RenderNode gives the views a RecordingCanvas, which reports itself
		// hardware accelerated, unlike the bitmap canvas below; TextureLimits is printed after
		// this pass.
		RenderNode node = new RenderNode("example");
		node.setPosition(0, 0, 320, 470);
		RecordingCanvas hardware = node.beginRecording();
		root.draw(hardware);
		node.endRecording();
		System.out.println("MaxTextureSizeLinearLayout: TextureLimits " + TextureLimits.maxWidth + " x " + TextureLimits.maxHeight);

		Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream creates no folders, so target must already exist; try-with-resources
		// closes the stream even if compress throws.
		try (OutputStream out = new FileOutputStream("target/views-example.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Pixel (160, 10) lies mid-width inside the 24 px top band.
		System.out.println("Drawn to target/views-example.png; the scrim covers the top 24 px inset: #" + Integer.toHexString(bitmap.getPixel(160, 10)));

		View byWidth = activity.findViewById(R.id.aspect_by_width);
		View capped = activity.findViewById(R.id.aspect_capped);
		System.out.println("AspectRatioImageView by width: " + byWidth.getWidth() + " x " + byWidth.getHeight());
		System.out.println("AspectRatioImageView capped by half its parent: " + capped.getWidth() + " x " + capped.getHeight());
		System.out.println("ScrollingTextView keeps its marquee running, focused: " + activity.findViewById(R.id.marquee).isFocused());

		ImageView tinted = (ImageView)activity.findViewById(R.id.tinted);
		// Read before setPressed so the two printed colours are the unpressed and pressed tint;
		// the cast requires a PorterDuffColorFilter to be set.
		int normal = ((PorterDuffColorFilter)tinted.getColorFilter()).getColor();
		tinted.setPressed(true);
		System.out.println("TintableImageView tint: #" + Integer.toHexString(normal) + ", pressed #" + Integer.toHexString(((PorterDuffColorFilter)tinted.getColorFilter()).getColor()));

		RecyclerView list = (RecyclerView)activity.findViewById(R.id.divided_list);
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("SelectiveDividerItemDecoration row " + i + " starts at " + list.getChildAt(i).getTop());

		SlidingPanel panel = (SlidingPanel)activity.findViewById(R.id.panel);
		Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
		// The panel's own listener is attached to the fade, so its reaction to the animation
		// ending decides the visibility printed below.
		fade.setAnimationListener(panel.hideListener);
		panel.startAnimation(fade);
		// Robolectric's main looper is paused, so one second of its clock is let pass for the
		// animation to finish and the listener to run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		System.out.println("SlidingPanel after its fade: " + (panel.getVisibility() == View.GONE ? "gone" : "shown"));
	}
}
