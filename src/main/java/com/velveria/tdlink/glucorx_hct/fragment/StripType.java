/*
 * Shows a full-screen dialog describing a test strip: its kind, its code number and a matching
 * picture. newInstance packs the code number, strip kind and code-card flag into arguments.
 * onCreate reads them back, and onCreateView binds the views before calling init, which picks the
 * texts and the image from those values.
 */
package com.velveria.tdlink.glucorx_hct.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.glucorx_hct.R;

public class StripType extends FullScreenDialogFragmentBase {

	private PCLinkLibraryEnum.BloodGlucoseType stripType;
	private boolean isCodeCard;
    private int codeNo;

    private TextView mTvStripType;
    private TextView mTvCodeNoTitle;
    private TextView mTvCodeNo;
    private ImageView mIvStrip;
    private TextView mTvDesc;
	private TextView mTvKtDesc;

	/**
	 * stripType must not be null, since init switches on it. The values go into the arguments, so a
	 * dialog the system makes again, as after a rotation, has them too.
	 */
	public static StripType newInstance(boolean isCodeCard, int codeNo, PCLinkLibraryEnum.BloodGlucoseType stripType) {
		StripType fragment = new StripType();
		Bundle args = new Bundle();
		args.putInt("CODE_NO", codeNo);
		args.putSerializable("STRIP_TYPE", stripType);
		args.putBoolean("IS_CODE_CARD", isCodeCard);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments set by newInstance; a fragment made with the bare constructor has
		// none here.
		codeNo = getArguments().getInt("CODE_NO");
		stripType = (PCLinkLibraryEnum.BloodGlucoseType) getArguments().getSerializable("STRIP_TYPE");
		isCodeCard = getArguments().getBoolean("IS_CODE_CARD");
	}

    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.strip_type, container, false);
        findViews(view);
        init();
        return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void findViews(View v) {
        mTvStripType    = (TextView)  v.findViewById(R.id.tv_strip_type);
        mTvCodeNoTitle    = (TextView)  v.findViewById(R.id.tv_code_no_title);
        mTvCodeNo       = (TextView)  v.findViewById(R.id.tv_code_no);
        mIvStrip        = (ImageView) v.findViewById(R.id.iv_strip);
        mTvDesc         = (TextView)  v.findViewById(R.id.tv_desc);
		mTvKtDesc       = (TextView)  v.findViewById(R.id.kt_desc);
    }

    /**
     * Where init sets nothing, the layout defaults stay: a zero stripResId leaves the image as it
     * is, and an empty typeStr leaves the type text.
     */
    private void init(){
		int stripResId = 0;
		String typeStr = "";

        if (isCodeCard) {
            mTvDesc.setText(R.string.codecard);
        } else {
            // For codeNo 830, the wait_opt text is shown with 830 appended until the delayed reset
            // below.
            mTvDesc.setText(String.format("%s%d", getString(R.string.wait_opt), codeNo));

            // Drop the code number from the description after a short delay
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Skips the update if the dialog has lost its activity before the 3000 ms
                    // pass.
                    if (getActivity() != null)
                        mTvDesc.setText(R.string.wait_opt);
                }
            }, 3000);

        }

		// Only the KETONE case makes this visible; INVISIBLE keeps its space in the layout.
		mTvKtDesc.setVisibility(View.INVISIBLE);
		switch (stripType) {
		// The code-number views are hidden, and the picture depends on the code range: 830 gives
		// r_strip_4330a, 850 gives r_strip_4333, and 840 falls between the ranges and sets no
		// picture.
		case General:
			mTvCodeNoTitle.setVisibility(View.GONE);
			mTvCodeNo.setVisibility(View.GONE);
			typeStr = getString(R.string.blood_glucose);
			if(codeNo >= 827 && codeNo <= 837) {
				stripResId = R.drawable.r_strip_4330a;
			} else if(codeNo >= 849 && codeNo <= 859){
				stripResId = R.drawable.r_strip_4333;
			}
			break;
		// QC and HEMATOCRIT set only the type text and keep the layout's picture.
		case QC:
			typeStr = getString(R.string.qc);
			break;
		case HEMATOCRIT:
			typeStr = getString(R.string.hematocrit);
			break;
		case KETONE:
			mTvKtDesc.setVisibility(View.VISIBLE);
			typeStr = getString(R.string.ketone);
			stripResId = R.drawable.r_td_4631a_318c_661_4631100_001;
			break;
		case UA:
			typeStr = getString(R.string.uricacid);
			stripResId = R.drawable.r_ua_td_4653_gold_strip_color_logo_design;
			break;
		case CHOL:
			typeStr = getString(R.string.chol);
			stripResId = R.drawable.r_uright_chol_td_4642_color_logo_design661_4642100_001;
			break;
		case LACTATE:
			typeStr = getString(R.string.lactate);
			stripResId = R.drawable.r_lactate_td_4663_gold_strip_color_logo_design_02;
			break;
		default:
			break;
		}
		if (stripResId > 0) {
			mIvStrip.setImageResource(stripResId);
		}

		if (!TextUtils.isEmpty(typeStr)) {
			mTvStripType.setText(typeStr);
		}
        // Written for every strip kind, even General, where these views are hidden.
        mTvCodeNo.setText(String.valueOf(codeNo));
    }
}
