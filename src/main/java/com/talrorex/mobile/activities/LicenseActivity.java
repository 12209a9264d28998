/*
 * Shows the licenses of the open-source projects the app uses. On first create it reads the raw
 * JSON array, builds one LicenseProject per entry with its license strings as Items, and adds one
 * ProjectInfoFragment per project to project_list in a single transaction. If parsing fails, the
 * error is printed and only the projects read before the failure are shown. The action bar's home
 * button closes the screen.
 */
package com.talrorex.mobile.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.talrorex.mobile.R;
import com.talrorex.mobile.fragments.ProjectInfoFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import model.Item;
import model.LicenseProject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the open-source projects the app is built with (res/raw/open_source_projects.json), one
 * ProjectInfoFragment each. The title comes from the "title" extra that the settings screen passes.
 */
public final class LicenseActivity extends AppCompatActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.license_screen);
      this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }
      // Without the "title" extra, the title is set to null.
      this.setTitle(this.getIntent().getStringExtra("title"));

      // Skipped on recreation because the fragments are restored, and adding them again would
      // duplicate each project.
      if (savedInstanceState == null) {
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         for (LicenseProject project : this.readProjects()) {
            transaction.add(R.id.project_list, ProjectInfoFragment.Companion.newInstance(project));
         }
         transaction.commit();
      }
   }

   private List<LicenseProject> readProjects() {
      List<LicenseProject> projects = new ArrayList<>();
      try (InputStream in = this.getResources().openRawResource(R.raw.open_source_projects)) {
         // The "\\A" delimiter matches only the start of input, so next() returns the whole stream
         // as one string.
         JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
         for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Each entry needs a "licenses" array and a "name" string. If either is missing, a
            // JSONException ends the loop; for example, if the third entry is bad, the first two
            // are still returned.
            JSONArray licenses = json.getJSONArray("licenses");
            List<Item> items = new ArrayList<>();
            for (int j = 0; j < licenses.length(); j++) {
               items.add(new Item(licenses.getString(j)));
            }
            projects.add(new LicenseProject(json.getString("name"), items));
         }
      } catch (IOException | JSONException e) {
         e.printStackTrace();
      }
      return projects;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Home finishes the activity and returns to the screen below it.
      if (item.getItemId() == android.R.id.home) {
         this.finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }
}
