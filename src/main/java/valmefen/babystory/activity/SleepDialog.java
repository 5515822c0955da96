package valmefen.babystory.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.valmefen.android.minjiangushi.R;

import valmefen.babystory.util.Utility;

/**
 * Sleep timer: the six buttons of three radio groups act as one choice of minutes (0 is off).
 */
public class SleepDialog extends Dialog implements View.OnClickListener {
	/**
	 * BUTTONS and MINUTES pair by index, so keep them the same length and in the same order.
	 */
	private static final int[] BUTTONS = { R.id.rdo15, R.id.rdo30, R.id.rdo45, R.id.rdo60, R.id.rdo90, R.id.rdo0 };
	private static final int[] MINUTES = { 15, 30, 45, 60, 90, 0 };

	public SleepDialog(Context context) {
		super(context);
		setContentView(R.layout.dlg_sleep);
		setTitle(R.string.setting_player);
		int current = Utility.getSleepMinute(context);
		for (int i = 0; i < BUTTONS.length; i++) {
			RadioButton button = (RadioButton) findViewById(BUTTONS[i]);
			button.setChecked(MINUTES[i] == current);
			button.setOnClickListener(this);
		}
	}

	/** A tap applies its choice, the checked one too: a timer that has fired can start again. */
	public void onClick(View view) {
		int minutes = 0;
		for (int i = 0; i < BUTTONS.length; i++) {
			RadioButton button = (RadioButton) findViewById(BUTTONS[i]);
			// Checked state is set by hand across all six buttons, because they sit in three
			// separate groups that do not uncheck each other.
			button.setChecked(button == view);
			if (button == view)
				minutes = MINUTES[i];
		}
		Context context = getContext();
		Utility.setSleepMinute(context, minutes);
		Intent intent = new Intent(context, PlayerService.class);
		intent.setAction(PlayerService.ACTION_SLEEP);
		// The service reads the stored minutes, so they are saved before it is started.
		context.startService(intent);
		Utility.showToast(context, minutes > 0 ? R.string.alert_start_sleepmode : R.string.alert_stop_sleepmode,
				Toast.LENGTH_SHORT);
		dismiss();
	}
}
