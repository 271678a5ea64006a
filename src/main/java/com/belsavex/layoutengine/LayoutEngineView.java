/*
 * SurfaceView that a native layout engine draws into, passing native the surface, the display size
 * and touch events, and overlaying a shared EditText for text entry. Only the most recently
 * constructed view forwards surface changes. StartEditing positions and configures the EditText
 * from a native-supplied rectangle, flags and alignment, then shows the keyboard. The text watcher
 * streams each change to native, and FinishEditing sends the final text with bReturn true, hides
 * the field and ends the session. The editing flag and the text watcher are static, so at most one
 * edit session runs across all views.
 */
package com.belsavex.layoutengine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class LayoutEngineView extends SurfaceView
{
    /**
     * Event codes passed to the native Mouse call.
     */
    final static int MEVT_DOWN = 0;
    final static int MEVT_UP = 1;
    final static int MEVT_MOVE = 2;

    /**
     * 0 until setNativeCallback supplies the handle; native calls made before then receive 0.
     */
    private long m_nNativePtr = 0;
    /**
     * Incremented on each construction, so its current value identifies the newest view.
     */
    private static int m_nGlobalViewID = 0;
    private final int m_nViewID;
    private static boolean m_bEditing = false;

    private final int m_nEditResID;
    private EditText m_editView;
    private static TextWatcher m_textWatcher;

    /**
     * Bit flags for StartEditing's nFlags, combined with OR.
     */
    static final int ECO_SECURE = 1;
    static final int ECO_READONLY = 2;
    static final int ECO_NUMBER = 4;
    static final int ECO_DECIMAL = 8;
    static final int ECO_SIGNED = 16;
    static final int ECO_EMAIL = 32;
    static final int ECO_PERSON_NAME = 64;
    static final int ECO_MULTILINE = 128;
    static final int ECO_BOLD = 256;

    /**
     * Alignment bits for nAlign: low, high or centre on each axis, checked in that order by
     * StartEditing.
     */
    static final int CAF_LOX = 1;
    static final int CAF_LOY = 2;
    static final int CAF_HIX = 4;
    static final int CAF_HIY = 8;
    static final int CAF_CX = 64;
    static final int CAF_CY = 128;

    protected void setDisplayResolution(int nWidth, int nHeight)
	{
		SetDisplayResolution(m_nNativePtr, nWidth, nHeight);
	}

	protected void mouse(int nEventType, int nX, int nY)
	{
		Mouse(m_nNativePtr, nEventType, nX, nY);
	}

	protected void setText(String sText, boolean bReturn)
	{
		SetText(m_nNativePtr, sText, bReturn);
	}

    class EditTextChangeListener implements TextWatcher
    {
        public void afterTextChanged(Editable s)
        {
            // Sends the whole current text on every change with bReturn false; FinishEditing sends
            // the last text with true.
            setText(s.toString(), false);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    }

    class EditTextActionListener implements TextView.OnEditorActionListener
    {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
        {
            // Only Done ends the edit; returning false also leaves the action to the default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                FinishEditing(false);
            }
            return false;
        }
    }

    public LayoutEngineView(Context context, final int nEditResID)
    {
        super(context);
        m_nEditResID = nEditResID;
        // Example: constructing a second view gives it id 2 and sets m_nGlobalViewID to 2, so the
        // first view's surface callbacks stop reaching native.
        m_nViewID = ++m_nGlobalViewID;
        setBackgroundColor(0x00000000);

        final LayoutEngineView view = this;
        getHolder().setFormat(PixelFormat.RGBA_8888);

        getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                if (m_nViewID != m_nGlobalViewID)
                {
                    return;
                }
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The full display metrics go to native before the surface, whose own width and
                // height may be smaller.
                setDisplayResolution(metrics.widthPixels, metrics.heightPixels);
                SetScreenSurface(m_nNativePtr, view, holder.getSurface(), format, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                if (m_nViewID != m_nGlobalViewID)
                {
                    return;
                }
                // A null surface with zero format and size tells native the surface is gone.
                SetScreenSurface(m_nNativePtr, view, null, 0, 0, 0);
            }
        }

        );
    }

	public void setNativeCallback(long nNativeCallback)
	{
		m_nNativePtr = nNativeCallback;
	}

    boolean StartEditing(int nX, int nY, int nRight, int nBottom, String sText, int nColor, int TextSize, int nFlags, int nAlign, int nLimit)
    {
        // One session at a time across all views; a second request returns false without touching
        // the field.
        if (m_bEditing)
        {
            return false;
        }

        if (m_editView == null)
        {
            // The EditText is looked up once from the root view by m_nEditResID; if it is missing,
            // editing is refused and m_bEditing stays false.
            m_editView = getRootView().findViewById(m_nEditResID);
            if (m_editView == null)
            {
				return false;
            }
            // Removing the static watcher first leaves a field shared by several views with only
            // this view's watcher, so each change reaches native once.
            m_editView.removeTextChangedListener(m_textWatcher);
            m_textWatcher = new EditTextChangeListener();
            m_editView.addTextChangedListener(m_textWatcher);
            m_editView.setOnEditorActionListener(new EditTextActionListener());
        }
        m_bEditing = true;

        EditText edit = m_editView;

        int gravity = 0;
        // Horizontal bits are checked low, high, then centre, and the first match wins; vertical
        // bits work the same way. Example: nAlign 132 (CAF_HIX | CAF_CY) gives Gravity.END |
        // Gravity.CENTER_VERTICAL, and no bits gives gravity 0.
        if ((nAlign & CAF_LOX) != 0)
		{
			gravity = Gravity.START;
		}
		else if ((nAlign & CAF_HIX) != 0)
		{
			gravity = Gravity.END;
		}
		else if ((nAlign & CAF_CX) != 0)
		{
			gravity |= Gravity.CENTER_HORIZONTAL;
		}

        if ((nAlign & CAF_LOY) != 0)
		{
			gravity |= Gravity.TOP;
		}
		else if ((nAlign & CAF_HIY) != 0)
		{
			gravity |= Gravity.BOTTOM;
		}
		else if ((nAlign & CAF_CY) != 0)
		{
			gravity |= Gravity.CENTER_VERTICAL;
		}

		edit.setGravity(gravity);

        // Set field size, position and length limit
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(nRight - nX, nBottom - nY);
		FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams)getLayoutParams();
		// The view's own margins (the bar insets from setView) are added so the field lands over
		// the same spot; the view's layout params must be FrameLayout.LayoutParams. Example: box
		// 20,100 to 220,148 with a top margin of 63 gives a 200x48 field at left 20, top 163.
		params.leftMargin = nX + containerParams.leftMargin;
		params.topMargin = nY + containerParams.topMargin;
		if (nLimit > 0)
        {
            edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(nLimit)});
        }
        else
        {
            // An empty filter list clears a length limit left by an earlier session.
            edit.setFilters(new InputFilter[] {});
        }

        edit.setLayoutParams(params);
        edit.requestLayout();

        // Set text and its parameters
        edit.setText(sText);
        boolean isNoneMultiline = (nFlags & ECO_MULTILINE) == 0;

        edit.setSingleLine(isNoneMultiline);
        edit.setTextColor(nColor);
        edit.setTypeface(Typeface.defaultFromStyle((nFlags & ECO_BOLD) != 0 ? Typeface.BOLD : Typeface.NORMAL));
        // A size of 0 or less keeps the field's current text size; a positive size is taken in
        // pixels.
        if (TextSize > 0)
        {
            edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize);
        }
        edit.setVisibility(View.VISIBLE);

        // The cursor is placed after the preset text.
        edit.setSelection(edit.length());
        edit.requestFocus();

        // Set content parameters
        int nType = InputType.TYPE_CLASS_TEXT;
        // Any of the three number flags switches to the number class; the remaining flags are ORed
        // onto whichever class was chosen. Example: nFlags 12 (ECO_NUMBER | ECO_DECIMAL) gives
        // TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL.
        if ((nFlags & (ECO_NUMBER | ECO_DECIMAL | ECO_SIGNED)) != 0)
        {
            nType = InputType.TYPE_CLASS_NUMBER;
        }
        if ((nFlags & ECO_SECURE) != 0)
        {
            nType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        if ((nFlags & ECO_DECIMAL) != 0)
        {
            nType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        if ((nFlags & ECO_SIGNED) != 0)
        {
            nType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if ((nFlags & ECO_EMAIL) != 0)
        {
            nType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        if ((nFlags & ECO_PERSON_NAME) != 0)
        {
            nType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }
        if (!isNoneMultiline)
        {
            nType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

		m_editView.setInputType(nType);

		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.showSoftInput(m_editView, 0);
		}

        return true;
    }

    void FinishEditing(boolean bCallOnBack)
    {
        // Does nothing unless a session is open, so repeated calls from touch, back and onStop
        // have no further effect.
        if (m_editView == null || !m_bEditing)
        {
            return;
        }
        String sContent = m_editView.getText() != null ? m_editView.getText().toString() : "";
        // bReturn true marks this as the final text, unlike the per-change updates from the
        // watcher.
        setText(sContent, true);
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(m_editView.getWindowToken(), 0);
        }
        m_editView.setVisibility(View.GONE);
        // Clearing the static flag lets any view start the next session.
        m_bEditing = false;
    }

    void ShowHidePassword(boolean bShow)
    {
        if (m_editView == null)
        {
            return;
        }
        TransformationMethod method = null;
        if (bShow)
        {
            // Showing swaps in a method that leaves the characters readable; hiding masks them
            // with the password method.
            method = HideReturnsTransformationMethod.getInstance();
        }
        else
        {
            method = PasswordTransformationMethod.getInstance();
        }
        m_editView.setTransformationMethod(method);
    }

    boolean onBack()
    {
        // Returns true only when it closed an open edit, which stops
        // LayoutEngineActivity.onBackPressed at the view.
        if (!m_bEditing)
        {
            return false;
        }

        FinishEditing(false);

        return true;
    }

	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
		case MotionEvent.ACTION_DOWN:
			// A new touch ends any open edit before native sees the press.
			if (m_editView != null)
			{
				FinishEditing(false);
			}
			mouse(MEVT_DOWN, (int)event.getX(), (int)event.getY());
			// Consuming ACTION_DOWN is what makes the platform deliver the rest of the gesture to
			// this view.
			return true;
		case MotionEvent.ACTION_UP:
			mouse(MEVT_UP, (int)event.getX(), (int)event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			mouse(MEVT_MOVE, (int)event.getX(), (int)event.getY());
			return true;
		}
		// Other actions, such as cancel, are left to SurfaceView.
		return super.onTouchEvent(event);
    }

	private static native void	SetDisplayResolution(long nNativePtr, int nWidth, int nHeight);
	private static native void	SetScreenSurface(long nNativePtr, View view, Surface surface, int format, int width, int height);
	private static native void	Mouse(long nNativePtr, int nEventType, int x, int y);
	private static native void	SetText(long nNativePtr, String sText, boolean bReturn);
}
