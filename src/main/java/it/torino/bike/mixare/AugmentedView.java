package it.torino.bike.mixare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Draws the markers where they stand around the user: those whose bearing is
 * within the horizontal field of view around the azimuth the device points to,
 * x proportional to the angle between the two, the nearer ones lower.
 */
public class AugmentedView extends View {

	/** Horizontal field of view, in degrees. */
	public static final float FIELD_OF_VIEW = 60;
	/** Distance drawn at the top of the view; farther markers stay there. */
	static final float MAX_DISTANCE = 3000;

	/** A marker as drawn: its screen position (the dot), its text and where it answers taps. */
	public static class DrawnMarker {
		public final Marker marker;
		public final float x, y, distance;
		public final String text;
		public final RectF bounds;

		DrawnMarker(Marker marker, float x, float y, float distance, String text, RectF bounds) {
			this.marker = marker;
			this.x = x;
			this.y = y;
			this.distance = distance;
			this.text = text;
			this.bounds = bounds;
		}
	}

	public interface OnMarkerClickListener {
		void onMarkerClick(Marker marker);
	}

	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private List<Marker> markers = Collections.emptyList();
	private Location location;
	private float azimuth;
	private List<DrawnMarker> drawn = Collections.emptyList();
	private OnMarkerClickListener onMarkerClickListener;

	public AugmentedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		dotPaint.setColor(Color.rgb(0xE3, 0x00, 0x0F));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(14 * density);
		boxPaint.setColor(Color.argb(0xA0, 0, 0, 0));
		setBackgroundColor(Color.BLACK);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/** The markers, where the user is and the true azimuth (degrees from north) the device points to. */
	public void setState(List<Marker> markers, Location location, float azimuth) {
		this.markers = markers == null ? Collections.<Marker>emptyList() : markers;
		this.location = location;
		this.azimuth = azimuth;
		layoutMarkers();
		invalidate();
	}

	/** The markers drawn (of the last onDraw, or of the last state set since), farthest first. */
	public List<DrawnMarker> getDrawnMarkers() {
		return drawn;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutMarkers();
	}

	private void layoutMarkers() {
		List<DrawnMarker> result = new ArrayList<DrawnMarker>();
		int w = getWidth(), h = getHeight();
		float[] db = new float[2];
		for (Marker m : markers) {
			if (location == null)
				break;
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), m.latitude, m.longitude, db);
			float offset = ((db[1] - azimuth) % 360 + 540) % 360 - 180; // -180..180, positive: right
			if (Math.abs(offset) > FIELD_OF_VIEW / 2)
				continue;
			float x = w / 2f + offset / (FIELD_OF_VIEW / 2) * (w / 2f);
			float y = h * 0.85f - h * 0.7f * Math.min(db[0], MAX_DISTANCE) / MAX_DISTANCE;
			String text = m.title + " (" + formatDistance(db[0]) + ")";
			float tw = textPaint.measureText(text), pad = 6 * density, th = textPaint.getTextSize();
			RectF bounds = new RectF(Math.min(x - tw / 2, x - 12 * density) - pad, y - th - 2 * pad - 10 * density,
					Math.max(x + tw / 2, x + 12 * density) + pad, y + 12 * density);
			result.add(new DrawnMarker(m, x, y, db[0], text, bounds));
		}
		Collections.sort(result, (a, b) -> Float.compare(b.distance, a.distance));
		drawn = result;
	}

	static String formatDistance(float meters) {
		if (meters < 1000)
			return Math.round(meters) + " m";
		return String.format(Locale.ITALY, "%.1f km", meters / 1000);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		layoutMarkers();
		float pad = 6 * density;
		for (DrawnMarker d : drawn) {
			canvas.drawCircle(d.x, d.y, 8 * density, dotPaint);
			float tw = textPaint.measureText(d.text);
			float top = d.y - textPaint.getTextSize() - 2 * pad - 10 * density;
			canvas.drawRect(d.x - tw / 2 - pad, top, d.x + tw / 2 + pad, d.y - 10 * density, boxPaint);
			canvas.drawText(d.text, d.x - tw / 2, d.y - pad - 10 * density, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() != MotionEvent.ACTION_UP)
			return super.onTouchEvent(event);
		performClick();
		// the nearest marker is on top: search from the end
		for (int i = drawn.size() - 1; i >= 0; i--) {
			DrawnMarker d = drawn.get(i);
			if (d.bounds.contains(event.getX(), event.getY())) {
				if (onMarkerClickListener != null)
					onMarkerClickListener.onMarkerClick(d.marker);
				return true;
			}
		}
		return true;
	}
}
