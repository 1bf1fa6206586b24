/*
 * A button whose look follows a style: image background with text, plain background with text, or
 * image background with no text. At construction it saves the text set in the layout and loads the
 * drawable named "unit_button" as the plain background. It then looks for a drawable named after
 * the view's resource entry name plus "_button" and falls back to the plain background if none
 * exists. Drawables are resolved by name at runtime, so the resource names must match the button
 * ids.
 */
package de.seldania.cashcounter.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class UnitButton
extends Button 
{
    public interface ButtonStyles
    {
        int IMAGE_AND_TEXT = 3;
        int TEXT_ONLY = 2;
        int IMAGE_ONLY = 1;
    }
    
    /**
     * Each button loads its own, so that its pressed state and bounds are not shared.
     */
    private Drawable unitButtonDrawable = null;
    
    private Drawable plainButtonBackground;
    private Drawable imageButtonBackground;
    private CharSequence text;
    private int buttonStyle = ButtonStyles.IMAGE_ONLY;
    
    public UnitButton(Context context, AttributeSet attrs) 
    {   
        super(context, attrs);
        
        initView();
    }
    
    public UnitButton(Context context, AttributeSet attrs, int defStyle)
    { 
        super(context, attrs, defStyle); 

        initView();
    }

    private Drawable getDrawable(String name)
    {
        // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
        // Resources.NotFoundException, which initView catches.
        return getContext().getResources().getDrawable(getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName()));
    }
    
    private void initView()
    {
        // The layout text is saved so that IMAGE_ONLY can clear the visible text and a later style
        // can restore it.
        text = getText();
        
        // The button needs an id that exists in resources, because this lookup sits outside the
        // try block.
        String buttonName = getResources().getResourceEntryName(getId());
        if (unitButtonDrawable == null)
        { unitButtonDrawable = getDrawable("unit_button"); }

        plainButtonBackground = unitButtonDrawable;
        try
        { imageButtonBackground = getDrawable(buttonName + "_button"); }
        catch (Resources.NotFoundException ex)
        { imageButtonBackground = plainButtonBackground; }
        
        // Applies the default style IMAGE_ONLY unless the field has already been changed.
        setButtonStyle(buttonStyle);
    }
    
    public int getButtonStyle()
    { return buttonStyle; }
    
    public void setButtonStyle(int buttonStyle)
    {
        this.buttonStyle = buttonStyle;
        
        if (buttonStyle == ButtonStyles.IMAGE_AND_TEXT)
        { 
            setBackgroundDrawable(imageButtonBackground); 
            setText(text);
        }
        else if (buttonStyle == ButtonStyles.TEXT_ONLY)
        { 
            setBackgroundDrawable(plainButtonBackground); 
            setText(text);
        }
        else if (buttonStyle == ButtonStyles.IMAGE_ONLY)
        { 
            setBackgroundDrawable(imageButtonBackground); 
            setText("");
        }
        else
        { throw new IllegalArgumentException("Invalid button style " + buttonStyle + "."); }
    }
}
