package com.valvobex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.valvobex.Valvobex;

/**
 * An example host app: its own content view, then the one call that embeds Valvobex. Settings come
 * from assets/valvobex.properties.
 */
public class ValvobexExampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView content = new TextView(this);
		content.setText("Valvobex example host");
		setContentView(content);

		Valvobex.init(this, true);
	}
}
