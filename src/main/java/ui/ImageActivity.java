/*
 * Lets the user pick an icon from one of eight asset categories and returns its path to the caller
 * as the "imageId" extra with RESULT_OK. Tapping a category header clears icons, points iconFolder
 * at that category's asset folder, shows only that category's indicator image, reloads through
 * DeviceInfo.loadIcons and tells the adapter to redraw. The icons list and iconFolder are the
 * state shared by the click handlers, loadIcons and IconAdapter, and the back button finishes
 * without a result.
 */
package ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.epaste.printer.R;

import java.util.ArrayList;
import java.util.List;

import model.Icon;

import ui.adapter.IconAdapter;

import utils.DeviceInfo;

public class ImageActivity extends Activity implements View.OnClickListener {
    private RecyclerView iconList;
    private IconAdapter iconAdapter;
    /**
     * One indicator image per category header, and onClick keeps exactly one of them visible.
     */
    private ImageView arrowsImage;
    private ImageView commonImage;
    private ImageView unitImage;
    private ImageView electricalImage;
    private ImageView warnImage;
    private ImageView indicationImage;
    private ImageView lifeImage;
    private ImageView otherImage;
    /**
     * Handed to IconAdapter in initViews and read by its click listener; each category switch
     * clears it in place before reloading.
     */
    private List<Icon> icons = new ArrayList<>();
    private int selectedIndex = 0;
    /**
     * Asset folder of the current category; the default is the same folder the character header
     * selects.
     */
    private String iconFolder = "Icons/Abbreviation";

    /**
     * Passes the current list, the folder and the .bmp suffix to DeviceInfo.loadIcons and keeps
     * the list it returns. The category handlers in onClick always clear icons before calling
     * this.
     */
    private void loadIcons() {
        //get the icons of the current folder from assets
        AssetManager assets = getAssets();
        icons = DeviceInfo.loadIcons(assets, icons,
                iconFolder, ".bmp");
    }

    private void initViews() {
        iconList = (RecyclerView) findViewById(R.id.rv_icons);
        arrowsImage = (ImageView) findViewById(R.id.arrows_image);
        commonImage = (ImageView) findViewById(R.id.common_image);
        unitImage = (ImageView) findViewById(R.id.unit_image);
        electricalImage = (ImageView) findViewById(R.id.electrical_image);
        warnImage = (ImageView) findViewById(R.id.warn_image);
        indicationImage = (ImageView) findViewById(R.id.ind_image);
        lifeImage = (ImageView) findViewById(R.id.life_image);
        otherImage = (ImageView) findViewById(R.id.other_image);
        // The adapter is given the same icons list the listener below reads, so a tapped position
        // indexes straight into icons.
        iconAdapter = new IconAdapter(this, icons);
        iconAdapter.setOnItemClickListener(new IconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent();
                System.out.println("imageId -> " + icons.get(position).getPath());
                // The tapped icon's asset path is the only data the caller receives.
                intent.putExtra("imageId", icons.get(position).getPath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Four icons per row, scrolling vertically.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        iconList.setLayoutManager(gridLayoutManager);
        iconList.setAdapter(iconAdapter);
        findViewById(R.id.arrows).setOnClickListener(this);
        findViewById(R.id.character).setOnClickListener(this);
        findViewById(R.id.unit).setOnClickListener(this);
        findViewById(R.id.electrical).setOnClickListener(this);
        findViewById(R.id.warn).setOnClickListener(this);
        // rv_icons also gets this listener but has no case in onClick, so clicks on the list
        // itself do nothing here.
        findViewById(R.id.rv_icons).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.indication).setOnClickListener(this);
        findViewById(R.id.life).setOnClickListener(this);
        findViewById(R.id.other).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every category case repeats the same steps in this order: clear icons, set iconFolder,
        // make exactly one indicator VISIBLE and the other seven INVISIBLE, then reload and
        // notify. Adding a category therefore means a new case plus an extra INVISIBLE line in
        // every existing case.
        switch (view.getId()) {
            // The character header loads Icons/Abbreviation, and its indicator is commonImage.
            case R.id.character:
                icons.clear();
                iconFolder = "Icons/Abbreviation";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.VISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indicationImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                loadIcons();
                iconAdapter.notifyDataSetChanged();
                break;
            // The unit header loads Icons/Unit and shows unitImage.
            case R.id.unit:
                icons.clear();
                iconFolder = "Icons/Unit";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.VISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indicationImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                loadIcons();
                iconAdapter.notifyDataSetChanged();
                break;
            // The electrical header loads Icons/Electrical and shows electricalImage.
            case R.id.electrical:
                icons.clear();
                iconFolder = "Icons/Electrical";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.VISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indicationImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                loadIcons();
                iconAdapter.notifyDataSetChanged();
                break;
            // The warn header loads Icons/Attention and shows warnImage.
            case R.id.warn:
                icons.clear();
                iconFolder = "Icons/Attention";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.VISIBLE);
                indicationImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                loadIcons();
                iconAdapter.notifyDataSetChanged();
                break;
            // The indication header loads Icons/Indication and shows indicationImage, whose view
            // id is ind_image.
            case R.id.indication:
                icons.clear();
                iconFolder = "Icons/Indication";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indicationImage.setVisibility(View.VISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                loadIcons();
                iconAdapter.notifyDataSetChanged();
                break;
            // The arrows header loads Icons/Arrows and shows arrowsImage.
            case R.id.arrows:
                icons.clear();
                iconFolder = "Icons/Arrows";
                arrowsImage.setVisibility(View.VISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indicationImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                loadIcons();
                iconAdapter.notifyDataSetChanged();
                break;
            // The life header loads Icons/Life and shows lifeImage.
            case R.id.life:
                icons.clear();
                iconFolder = "Icons/Life";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indicationImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.VISIBLE);
                otherImage.setVisibility(View.INVISIBLE);
                loadIcons();
                iconAdapter.notifyDataSetChanged();
                break;
            // The other header loads Icons/Mark and shows otherImage.
            case R.id.other:
                icons.clear();
                iconFolder = "Icons/Mark";
                arrowsImage.setVisibility(View.INVISIBLE);
                commonImage.setVisibility(View.INVISIBLE);
                unitImage.setVisibility(View.INVISIBLE);
                electricalImage.setVisibility(View.INVISIBLE);
                warnImage.setVisibility(View.INVISIBLE);
                indicationImage.setVisibility(View.INVISIBLE);
                lifeImage.setVisibility(View.INVISIBLE);
                otherImage.setVisibility(View.VISIBLE);
                loadIcons();
                iconAdapter.notifyDataSetChanged();
                break;
            // Closes the picker without calling setResult, so the caller gets RESULT_CANCELED and
            // no icon path.
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        // initViews hands the adapter the icons list before loadIcons fills it from the default
        // folder.
        initViews();
        loadIcons();
    }
}
