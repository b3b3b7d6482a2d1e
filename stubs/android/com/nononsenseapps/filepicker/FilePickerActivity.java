// Stand-in for nononsense filepicker's FilePickerActivity (com.nononsenseapps.filepicker): lists the folder of the "nononsense.intent.START_PATH" extra; a folder opens, a file is returned as the result's data (a file Uri).
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FilePickerActivity extends Activity implements AdapterView.OnItemClickListener
{
    private File[] mFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only the start-path extra is read; the library's mode, multiple-selection and
        // create-folder options are ignored, so a tap on a folder always opens it and exactly one
        // file is picked.
        String startPath = getIntent().getStringExtra("nononsense.intent.START_PATH");
        showFolder(startPath != null ? new File(startPath) : Environment.getExternalStorageDirectory());
    }

    private void showFolder(File folder)
    {
        File[] files = folder.listFiles();
        mFiles = files != null ? files : new File[0];
        Arrays.sort(mFiles);
        String[] names = new String[mFiles.length];
        for (int i = 0; i < mFiles.length; i++)
        {
            names[i] = mFiles[i].isDirectory() ? mFiles[i].getName() + "/" : mFiles[i].getName();
        }
        setTitle(folder.getPath());
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        File file = mFiles[position];
        if (file.isDirectory())
        {
            showFolder(file);
        }
        else
        {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
