package com.app.passwordkeeper;

/**
 * The safe's own list: shown even when empty, a tap opens the entry editor, a long press removes.
 */
public class SafeList2Activity extends SafeListActivity {

    @Override
    protected void initLayout()
    {
        editMode = true;
        setContentView(R.layout.activity_list_safe);
    }
}
