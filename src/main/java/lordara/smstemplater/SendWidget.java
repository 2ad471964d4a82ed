/*
 * Draws each app widget from its stored entry (text, number, time) and links a click to
 * StartActivity. A widget id without an entry gets the bare layout plus the click intent and also
 * opens NewWidget with that id. Deleting a widget removes entries with its id and saves the store.
 * SMSMonitor redraws the same widgets with the same layout, action and request codes.
 */
package lordara.smstemplater;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class SendWidget extends AppWidgetProvider {

	/**
	 * Set on the click intents here and in SMSMonitor.
	 */
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	public static String ACTION_WIDGET_OPTIONS = "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS";
	public static String ACTION_WIDGET_ENABLED = "android.appwidget.action.APPWIDGET_ENABLED";
	SmsData wd;

	@Override
	public void onEnabled(Context context) {
		Log.v("Widget", "Enabled");
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Only the first deleted id is looked up.
		int wnum = appWidgetIds[0];
		Log.v("Widget", "Delete " + wnum);
		wd = new SmsData(context);
		wd.load();
		for (int i = 0; i < wd.data.size(); i++) {
			if (wd.data.get(i).id == wnum) {
				// Stepping i back after removal rechecks the element that slid into slot i, so ids
				// [5,5,7] deleting 5 leave [7].
				wd.data.remove(i--);
			}
		}
		wd.save();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Each id gets the views of its own stored entry.
		for (int wnum : appWidgetIds) {
			Log.v("Widget", "Update " + wnum);
			String body = "";
			String num = "";
			String tm = "";
			// Stays 0 when no entry matches; the check below compares it with wnum to pick the
			// branch.
			int nn = 0;

			wd = new SmsData(context);
			wd.load();

			// No break, so the last entry with this id wins when several share it.
			for (int i = 0; i < wd.data.size(); i++) {
				if (wd.data.get(i).id == wnum) {
					body = wd.data.get(i).text;
					num = wd.data.get(i).number;
					tm = wd.data.get(i).time;
					nn = wd.data.get(i).id;
				}
			}

			RemoteViews rvs = new RemoteViews(context.getPackageName(),	R.layout.widlay);
			if (nn == wnum) {
				rvs.setTextViewText(R.id.tmtext, " " + tm + " ");
				rvs.setTextViewText(R.id.numtext, "" + num);
				rvs.setTextViewText(R.id.widgettext, "" + body.replace("\n", " "));
			
				Intent active = new Intent(context, StartActivity.class);
				active.setAction(ACTION_WIDGET_RECEIVER);
				active.putExtra("msg", "Hello");
				// Same request code and flag as SMSMonitor, so whichever side runs last owns the
				// click intent.
				PendingIntent actionPendingIntent = PendingIntent.getActivity(context,	wnum, active, PendingIntent.FLAG_CANCEL_CURRENT);
				rvs.setOnClickPendingIntent(R.id.widl, actionPendingIntent);
	
				appWidgetManager.updateAppWidget(wnum, rvs);
			} else {
				Intent active = new Intent(context, StartActivity.class);
				active.setAction(ACTION_WIDGET_RECEIVER);
				active.putExtra("msg", "Hello");
				PendingIntent actionPendingIntent = PendingIntent.getActivity(context,	wnum, active, PendingIntent.FLAG_CANCEL_CURRENT);
				rvs.setOnClickPendingIntent(R.id.widl, actionPendingIntent);
				appWidgetManager.updateAppWidget(wnum, rvs);
				// Started from a receiver context, which needs FLAG_ACTIVITY_NEW_TASK; the widget
				// id goes along as "wnum".
				Intent intent2 = new Intent(context, NewWidget.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.putExtra("wnum", wnum);
				context.startActivity(intent2);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.v("Widget", action);
		if (ACTION_WIDGET_ENABLED.equals(action)) {
		}
		if (ACTION_WIDGET_OPTIONS.equals(action)) {
		}
		if (ACTION_WIDGET_RECEIVER.equals(action)) {
			try {
				intent.getStringExtra("msg");
			} catch (NullPointerException e) {
				Log.e("Error", "msg = null");
			}
		}
		// The checks above leave the flow unchanged; this call is what dispatches standard widget
		// actions to onUpdate, onDeleted and onEnabled.
		super.onReceive(context, intent);
	}
}
