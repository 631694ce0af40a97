/*
 * Non-editable EditText used for message text. Every constructor applies the app font through
 * RADialer.initFont and then turns off text selection. setType switches between the conversation
 * style and the system-message style.
 */
package com.belneza.RADialer.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;

import java.lang.reflect.Method;

public class EllipsizingTextView extends EditText {
    public static final int ME = 0;
    public static final int OTHER = 1;
    public static final int OTHER_SYSTEM = 2;
    public static final int LEFT_SYSTEM = 3;
    public static final int JOIN_SYSTEM = 4;
    
    private void initFont(Context context) {
       RADialer.initFont(context, this);		
    }
    
    public EllipsizingTextView(Context context) {
        super(context);
        initFont(context);
        init();
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context);
        init();
    }

    public EllipsizingTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initFont(context);
        init();
    }
    
    private void init() {
        
        // Called by reflection and only on API 11 and up; any failure is ignored and the default
        // selectability stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method method = EllipsizingTextView.class
                        .getMethod("setTextIsSelectable", boolean.class);
                method.invoke(this, false);
            } catch (Exception e) {
                
            }
        } 
    }

    /**
     * Left empty, so any call that sets ellipsizing has no effect.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
   
    }   
    
    /**
     * The three system types select the italic 16 sp style; ME, OTHER and any unrecognized value
     * fall back to the normal 15 sp style.
     */
    public void setType(int type) {
        switch (type) {
            case LEFT_SYSTEM:
            case OTHER_SYSTEM:
            case JOIN_SYSTEM:
                setSystemText();
                break;
                
            case ME:
            case OTHER:    
            default:
                setConversationText();
                break;               
        }
        
    }
    
    public void setConversationText() {
        setTextSize(15);
        setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
        setTextColor(getResources().getColor(R.color.im_conversation_text_color));
    }
    
    public void setSystemText() {
        setTextSize(16);
        setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
        setTextColor(getResources().getColor(R.color.system_text_color));
    }
    
    /**
     * Returning false keeps the input method from treating this view as its target.
     */
    @Override
    public boolean isInputMethodTarget() {
        return false;
    }
}
