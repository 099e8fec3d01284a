/*
 * Shows a chart settings screen whose rows mirror fields of the shared config object. onCreate
 * binds each row's click to this activity and paints every row from config through the update
 * methods. A toggle row flips its config flag, saves it under a fixed key, pushes the new state to
 * OurJni and repaints its row. The contour rows and the map-type row instead open dialogs through
 * inherited helpers, whose answers come back through onNumberValue, onSingleSelect and
 * onSingleValue, where they are checked, saved and applied the same way.
 */
package com.evsabex.OurPilot;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ChartSettingsActivity extends OurActSts implements View.OnClickListener
{
	TextView 	txtMapType;
	TextView 	txtShallowContour, txtSafetyContour, txtDeepContour;
	ImageView 	imgTwoShades, imgImportantText, imgOtherText, imgLightDescs;
	ImageView 	imgSimplified, imgSymbolized;
	ImageView 	imgBorder, imgNotice, imgDepthUseRed;
	
	/**
	 * Holds the index into the map-type arrays that the list dialog last picked; it starts at -1,
	 * which onSingleValue ignores.
	 */
	int 		MapType_selected = -1;
	/**
	 * Parallel to MapType_items_val: the label at index i stands for the map-type value at the
	 * same index, so the two arrays must keep the same order and length.
	 */
	String[] 	MapType_items = {"海图", "地图", "卫星影像"};
	int[] 		MapType_items_val = {OurJni.MapType_Chart, OurJni.MapType_Map, OurJni.MapType_Satellite};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chart_settings);

		OurButton btnBack = (OurButton) findViewById(R.id.btnBack);
		btnBack.setText("＜");
		btnBack.setBorder(false);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Every row is wired to this activity's onClick, which tells rows apart by view id, so
		// each id here needs a matching case there.
		findViewById(R.id.llTwoShades).setOnClickListener(this);
		imgTwoShades = (ImageView)findViewById(R.id.imgTwoShades);
		
		findViewById(R.id.llShallowContour).setOnClickListener(this);
		txtShallowContour = (TextView)findViewById(R.id.txtShallowContour);
		
		findViewById(R.id.llSafetyContour).setOnClickListener(this);
		txtSafetyContour = (TextView)findViewById(R.id.txtSafetyContour);
		
		findViewById(R.id.llDeepContour).setOnClickListener(this);
		txtDeepContour = (TextView)findViewById(R.id.txtDeepContour);
		
		findViewById(R.id.llSimplified).setOnClickListener(this);
		imgSimplified = (ImageView)findViewById(R.id.imgSimplified);
		
		findViewById(R.id.llSymbolized).setOnClickListener(this);
		imgSymbolized = (ImageView)findViewById(R.id.imgSymbolized);

		findViewById(R.id.llImportantText).setOnClickListener(this);
		imgImportantText = (ImageView)findViewById(R.id.imgImportantText);

		findViewById(R.id.llOtherText).setOnClickListener(this);
		imgOtherText = (ImageView)findViewById(R.id.imgOtherText);
		
		findViewById(R.id.llLightDescs).setOnClickListener(this);
		imgLightDescs = (ImageView)findViewById(R.id.imgLightDescs);
		
		findViewById(R.id.llBorder).setOnClickListener(this);
		imgBorder = (ImageView)findViewById(R.id.imgBorder);
		
		findViewById(R.id.llNotice).setOnClickListener(this);
		imgNotice = (ImageView)findViewById(R.id.imgNotice);
		
		findViewById(R.id.llMapType).setOnClickListener(this);
		txtMapType = (TextView)findViewById(R.id.txtMapType);
		
		findViewById(R.id.llDepthUseRed).setOnClickListener(this);
		imgDepthUseRed = (ImageView)findViewById(R.id.imgDepthUseRed);
		
		// Paints every row from the current config, so the screen matches saved settings before
		// any click.
		updateDepth();
		updateSymbol();
		updateText();
		updateBorder();
		updateNotice();
		updateMapType();
		updateDepthUseRed();
	}
	
	/**
	 * Paints the two-shades switch and the three contour depths as two-decimal numbers with a unit
	 * suffix.
	 */
	void updateDepth()
	{
		if (config.twoShades) 
			imgTwoShades.setImageResource(R.drawable.setting_btn_on);
		else
			imgTwoShades.setImageResource(R.drawable.setting_btn_off);
		
		// If formatting throws, the labels after the failing one keep their old text.
		try
		{
			String s = OurUtils.formatDblDot2(config.shallowContour);
			txtShallowContour.setText(s + "米");
			
			s = OurUtils.formatDblDot2(config.safetyContour);
			txtSafetyContour.setText(s + "米");
			
			s = OurUtils.formatDblDot2(config.deepContour);
			txtDeepContour.setText(s + "米");
		}
		catch (Exception ignored)
		{
		}
	}
	
	void updateSymbol()
	{
		if (config.simplified) 
			imgSimplified.setImageResource(R.drawable.setting_btn_on);
		else
			imgSimplified.setImageResource(R.drawable.setting_btn_off);
		
		if (config.symbolized) 
			imgSymbolized.setImageResource(R.drawable.setting_btn_on);
		else
			imgSymbolized.setImageResource(R.drawable.setting_btn_off);
	}
	
	void updateText()
	{
		if (config.importantText) 
			imgImportantText.setImageResource(R.drawable.setting_btn_on);
		else
			imgImportantText.setImageResource(R.drawable.setting_btn_off);
		
		if (config.otherText) 
			imgOtherText.setImageResource(R.drawable.setting_btn_on);
		else
			imgOtherText.setImageResource(R.drawable.setting_btn_off);
		
		if (config.lightDescs) 
			imgLightDescs.setImageResource(R.drawable.setting_btn_on);
		else
			imgLightDescs.setImageResource(R.drawable.setting_btn_off);
	}
	
	void updateBorder()
	{
		if (config.showBorder) 
			imgBorder.setImageResource(R.drawable.setting_btn_on);
		else
			imgBorder.setImageResource(R.drawable.setting_btn_off);
	}
	
	void updateNotice()
	{
		if (config.showNotice) 
			imgNotice.setImageResource(R.drawable.setting_btn_on);
		else
			imgNotice.setImageResource(R.drawable.setting_btn_off);
	}
	
	/**
	 * Maps the stored map-type value back to its label by comparing with the OurJni constants, not
	 * by indexing MapType_items.
	 */
	void updateMapType()
	{
		try
		{
			// Any value other than MapType_Map or MapType_Satellite shows the MapType_Chart label.
			if (config.mapType == OurJni.MapType_Map)
				txtMapType.setText("地图");
			else if (config.mapType == OurJni.MapType_Satellite)
				txtMapType.setText("卫星影像");
			else
				txtMapType.setText("海图");
		}
		catch (Exception ignored)
		{
		}
	}
	
	void updateDepthUseRed()
	{
		if (config.depthUseRed) 
			imgDepthUseRed.setImageResource(R.drawable.setting_btn_on);
		else
			imgDepthUseRed.setImageResource(R.drawable.setting_btn_off);
	}
	
	/**
	 * Only records the highlighted choice; nothing is saved or applied until onSingleValue
	 * confirms the dialog.
	 */
	@Override
	void onSingleSelect(int index, int id)
	{
		if (id == R.id.llMapType)
		{
			MapType_selected = index;
		}
	}
		
	@Override
	void onSingleValue(int id)
	{
		// Commits the recorded choice: the index is checked against the value array, so -1 or a
		// stale index changes nothing. For example, index 2 sets config.mapType to
		// OurJni.MapType_Satellite, saves it under "MapType", applies it natively and repaints the
		// label.
		if (id == R.id.llMapType)
		{
			if (MapType_selected >=0 && MapType_selected < MapType_items_val.length)
			{
				config.mapType = MapType_items_val[MapType_selected];
				config.SaveInt("MapType", config.mapType);
				OurJni.n_setMapType(config.mapType, true);
				updateMapType();
			}
		}
	}
	
	@Override
	void onNumberValue(String szResult, int id)
	{
		if (id == R.id.llShallowContour)
		{
			if (TextUtils.isEmpty(szResult))
			{
				app.showToast("输入浅水等深线非法");
				return;
			}

			float val = 0;
			
			try
			{
				val = Float.parseFloat(szResult);
			}
			catch (Exception ignored)
			{
			}
			
			if (val <= 0)
			{
				app.showToast("输入浅水等深线非法");
				return;
			}
			
			// The new depth goes into config first so the native call below sees it.
			config.shallowContour = val;
			config.SaveFloat("ShallowContour", config.shallowContour);
		}
		else if (id == R.id.llSafetyContour)
		{
			if (TextUtils.isEmpty(szResult))
			{
				app.showToast("输入安全等深线非法");
				return;
			}
			
			float val = 0;
			
			try
			{
				val = Float.parseFloat(szResult);
			}
			catch (Exception ignored)
			{
			}
			
			if (val <= 0)
			{
				app.showToast("输入安全等深线非法");
				return;
			}
			
			config.safetyContour = val;
			config.SaveFloat("SafetyContour", config.safetyContour);
		}
		else if (id == R.id.llDeepContour)
		{
			if (TextUtils.isEmpty(szResult))
			{
				app.showToast("输入深水等深线非法");
				return;
			}
			
			float val = 0;
			
			try
			{
				val = Float.parseFloat(szResult);
			}
			catch (Exception ignored)
			{
			}
			
			if (val <= 0)
			{
				app.showToast("输入深水等深线非法");
				return;
			}
			
			config.deepContour = val;
			config.SaveFloat("DeepContour", config.deepContour);
		}
		
		// Runs after any accepted value and also for an id matching none of the branches, pushing
		// the current depth settings to the native side and repainting the depth rows. Early
		// returns on bad input skip it.
		OurJni.n_setChartDepth(config.twoShades, config.safetyContour, config.shallowContour, config.safetyContour, config.deepContour);
		updateDepth();
	}

	@Override
	public void onClick(View view)
	{
		// Default text for the number dialog; it stays empty if formatting the current depth
		// throws.
		String sVal = "";

		int id = view.getId();
		switch (id) {
			// Toggle cases follow one pattern: flip the flag, save it, send the full related group
			// of flags to OurJni so the native side gets a consistent set, then repaint.
			case R.id.llTwoShades:
				config.twoShades = !config.twoShades;
				config.SaveBoolean("TwoShades", config.twoShades);
				OurJni.n_setChartDepth(config.twoShades, config.safetyContour, config.shallowContour, config.safetyContour, config.deepContour);
				updateDepth();
				break;
			// Opens a decimal number dialog prefilled with the current depth; the result arrives
			// in onNumberValue under the same row id.
			case R.id.llShallowContour:
				try {
					sVal = OurUtils.formatDblDot2(config.shallowContour);
				} catch (Exception ignored) {
				}
				getNumberValue("浅水等深线", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 5, sVal, R.id.llShallowContour);
				break;
			case R.id.llSafetyContour:
				try {
					sVal = OurUtils.formatDblDot2(config.safetyContour);
				} catch (Exception ignored) {
				}
				getNumberValue("安全等深线", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 5, sVal, R.id.llSafetyContour);
				break;
			case R.id.llDeepContour:
				try {
					sVal = OurUtils.formatDblDot2(config.deepContour);
				} catch (Exception ignored) {
				}
				getNumberValue("深水等深线", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 5, sVal, R.id.llDeepContour);
				break;
			case R.id.llSimplified:
				config.simplified = !config.simplified;
				config.SaveBoolean("Simplified", config.simplified);
				OurJni.n_setChartSimple(config.simplified, config.symbolized);
				updateSymbol();
				break;
			case R.id.llSymbolized:
				config.symbolized = !config.symbolized;
				config.SaveBoolean("Symbolized", config.symbolized);
				OurJni.n_setChartSimple(config.simplified, config.symbolized);
				updateSymbol();
				break;
			case R.id.llImportantText:
				config.importantText = !config.importantText;
				config.SaveBoolean("ImportantText", config.importantText);
				OurJni.n_setChartText(config.importantText, config.otherText, config.lightDescs);
				updateText();
				break;
			case R.id.llOtherText:
				config.otherText = !config.otherText;
				config.SaveBoolean("OtherText", config.otherText);
				OurJni.n_setChartText(config.importantText, config.otherText, config.lightDescs);
				updateText();
				break;
			case R.id.llLightDescs:
				config.lightDescs = !config.lightDescs;
				config.SaveBoolean("LightDescs", config.lightDescs);
				OurJni.n_setChartText(config.importantText, config.otherText, config.lightDescs);
				updateText();
				break;
			case R.id.llBorder:
				config.showBorder = !config.showBorder;
				// The native call takes a hide flag, so it gets the inverse of showBorder.
				OurJni.n_setBorderHide(!config.showBorder);
				config.SaveBoolean("ShowBorder", config.showBorder);
				updateBorder();
				break;
			case R.id.llNotice:
				config.showNotice = !config.showNotice;
				// The native side is told to hide or show, then asked which state it ended up in,
				// and that answer is what gets saved and shown.
				OurJni.n_setNoticeHide(!config.showNotice);
				// take the state the native side actually applied
				config.showNotice = !OurJni.n_isNoticeHide();
				config.SaveBoolean("ShowNotice", config.showNotice);
				updateNotice();
				break;
			case R.id.llMapType:
				// Preselects the current map type in the list dialog; the chosen index comes back
				// through onSingleSelect and is committed in onSingleValue.
				MapType_selected = OurUtils.getIndex(MapType_items_val, config.mapType);
				getSingleValue("底图", MapType_items, MapType_selected, R.id.llMapType);
				break;
			case R.id.llDepthUseRed:
				config.depthUseRed = !config.depthUseRed;
				config.SaveBoolean("DepthUseRed", config.depthUseRed);
				OurJni.n_setDepthUseRed(config.depthUseRed);
				updateDepthUseRed();
				break;
			default:
				break;
		}
	}
}
