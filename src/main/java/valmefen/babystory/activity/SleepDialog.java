package valmefen.babystory.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.valmefen.android.minjiangushi.R;

import valmefen.babystory.util.Utility;

/**
 * Sleep timer: the six buttons of three radio groups act as one choice of minutes (0 is off).
 */
public class SleepDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {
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
			button.setOnCheckedChangeListener(this);
		}
	}

	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		if (!isChecked)
			return;
		int minutes = 0;
		for (int i = 0; i < BUTTONS.length; i++) {
			RadioButton button = (RadioButton) findViewById(BUTTONS[i]);
			if (button == view) {
				minutes = MINUTES[i];
			} else if (button.isChecked()) {
				button.setOnCheckedChangeListener(null);
				button.setChecked(false);
				button.setOnCheckedChangeListener(this);
			}
		}
		Context context = getContext();
		Utility.setSleepMinute(context, minutes);
		Intent intent = new Intent(context, PlayerService.class);
		intent.setAction(PlayerService.ACTION_SLEEP);
		context.startService(intent);
		Utility.showToast(context, minutes > 0 ? R.string.alert_start_sleepmode : R.string.alert_stop_sleepmode,
				Toast.LENGTH_SHORT);
		dismiss();
	}
}
