/*
 * Builds the home screen's tools grid. createView inflates one layout and fills each of its twelve
 * tiles (c1 to c12) through bindItem with a background, title, description and icon. It then gives
 * each tile its own click listener. Eleven of those listeners build a
 * FragmentNavigator.Destination and push it on the navigator of PMain, which must be the Context
 * the layout was inflated with. The twelfth opens a web page. bindItem makes each tile's inner
 * button pass its clicks on to the tile, so the tile listener set afterwards handles taps on
 * either view.
 */
package ir.torratro.iranweather.Apps.Pages;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torratro.iranweather.R;
import ir.torratro.iranweather.Apps.Base.FragmentNavigator;
import ir.torratro.iranweather.api.ApiConfig;

/**
 * Holds a label and the layout built by createView. The view field stays null until createView
 * runs, and most click listeners read their Context from it.
 */
public class HomeToolsPage {
    public String label;
    public View view = null;
    private LayoutInflater inflater;

    public HomeToolsPage(String label){
        this.label=label;
    }

    /**
     * Fills one tile, which must contain views with the ids button, title, desc and image; if one
     * is missing, findViewById returns null and the call on it throws. The background drawable
     * goes on the inner button, not on the tile itself.
     */
    private void bindItem(View tile, int background, String title, String desc, int image) {
        tile.findViewById(R.id.button).setClickable(true);
        tile.findViewById(R.id.button).setBackgroundResource(background);
        // Storing the tile as the button's tag lets the shared listener below reach the tile from
        // the clicked view alone, without holding the tile in a captured variable.
        tile.findViewById(R.id.button).setTag(tile);
        // forward clicks on the inner button to the item view
        tile.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (((View)v.getTag())).performClick();
            }
        });
        ((TextView)tile.findViewById(R.id.title)).setText(title);
        ((TextView)tile.findViewById(R.id.desc)).setText(desc);
        ((ImageView)tile.findViewById(R.id.image)).setImageResource(image);
    }

    /**
     * Must run before any tile can be clicked, because the listeners cast a Context from this
     * layout to PMain; a Context of any other type makes each tap throw ClassCastException. The
     * layout is inflated without being attached to container, and the returned view is the same
     * object kept in the view field.
     */
    public View createView(LayoutInflater inflater,ViewGroup container) {
        view = inflater.inflate(R.layout.layout_home_tools, container, false);
        this.inflater=inflater;

        bindItem(view.findViewById(R.id.c1)
                , R.drawable.back_material_purple
                , "هشدارها","مشاهده آخرین هشدارهای هواشناسی"
                , R.drawable.icon_warning_weather);
        // Here the onClick parameter named view shadows the field, so the Context comes from the
        // clicked tile rather than from the stored layout; the tile is a child of that layout, so
        // both come from the same inflation.
        view.findViewById(R.id.c1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The WeatherPageFragment tiles differ only in the category passed to setCategory:
                // warning here, then agriculture, pollution, rainchart and news on tiles c2, c6,
                // c8 and c9.
                WeatherPageFragment fragment=new WeatherPageFragment();
                // The Destination below gets a null class and a prepared instance. Tiles whose
                // fragment needs a setter called before it is shown use this form.
                fragment.setCategory("warning");
                ((PMain)view.getContext()).navigator.push(new FragmentNavigator.Destination(null,fragment));
            }
        });

        bindItem(view.findViewById(R.id.c2)
                , R.drawable.back_material_light_blue
                , "هواشناسی کشاورزی","توصیه های کشاورزی بر اساس وضع هوا"
                , R.drawable.icon_agriculture);
        view.findViewById(R.id.c2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WeatherPageFragment fragment=new WeatherPageFragment();
                fragment.setCategory("agriculture");
                ((PMain)HomeToolsPage.this.view.getContext()).navigator.push(new FragmentNavigator.Destination(null,fragment));
            }
        });

        bindItem(view.findViewById(R.id.c3)
                , R.drawable.back_material_brown
                , "وضع هوای راه ها","وضع هوای راهها بر اساس ایستگاه های بین راه"
                , R.drawable.icon_road);
        // Fragments that need no setup are pushed by class with a null instance, the opposite form
        // to the tiles that configure an instance first; c10 and c11 do the same.
        view.findViewById(R.id.c3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PMain)HomeToolsPage.this.view.getContext()).navigator.push(new FragmentNavigator.Destination(RoadFragment.class,null));
            }
        });

        bindItem(view.findViewById(R.id.c4)
                , R.drawable.back_material_deep_purple
                , "تصاویر ماهواره ای","آخرین تصاویر ماهواره ای"
                , R.drawable.icon_satellite);
        view.findViewById(R.id.c4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ImagesFragment tiles choose their content with setImageType: satellite here,
                // radar on c5 and rainmap on c7.
                ImagesFragment fragment=new ImagesFragment();
                fragment.setImageType("satellite");
                ((PMain)HomeToolsPage.this.view.getContext()).navigator.push(new FragmentNavigator.Destination(null,fragment));
            }
        });

        bindItem(view.findViewById(R.id.c5)
                , R.drawable.back_material_green
                , "تصاویر رادار","تصاویر رادارهای هواشناسی"
                , R.drawable.icon_radar);
        view.findViewById(R.id.c5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagesFragment fragment=new ImagesFragment();
                fragment.setImageType("radar");
                ((PMain)HomeToolsPage.this.view.getContext()).navigator.push(new FragmentNavigator.Destination(null,fragment));
            }
        });

        bindItem(view.findViewById(R.id.c6)
                , R.drawable.back_material_teal
                , "کیفیت هوا","مشاهده جدول آلودگی هوا"
                , R.drawable.icon_pollution);
        view.findViewById(R.id.c6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WeatherPageFragment fragment=new WeatherPageFragment();
                fragment.setCategory("pollution");
                ((PMain)HomeToolsPage.this.view.getContext()).navigator.push(new FragmentNavigator.Destination(null,fragment));
            }
        });

        bindItem(view.findViewById(R.id.c7)
                , R.drawable.back_material_blue
                , "نقشه بارش","نقشه پیش بینی بارش"
                , R.drawable.icon_rain);
        view.findViewById(R.id.c7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagesFragment fragment=new ImagesFragment();
                fragment.setImageType("rainmap");
                ((PMain)HomeToolsPage.this.view.getContext()).navigator.push(new FragmentNavigator.Destination(null,fragment));
            }
        });

        bindItem(view.findViewById(R.id.c8)
                , R.drawable.back_material_indigo
                , "جدول بارش","مشاهده جداول بارش کشوری"
                , R.drawable.icon_rain_chart);
        view.findViewById(R.id.c8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WeatherPageFragment fragment=new WeatherPageFragment();
                fragment.setCategory("rainchart");
                ((PMain)HomeToolsPage.this.view.getContext()).navigator.push(new FragmentNavigator.Destination(null,fragment));
            }
        });

        bindItem(view.findViewById(R.id.c9)
                , R.drawable.back_material_purple
                , "تازه های هواشناسی","اخبار هواشناسی"
                , R.drawable.icon_news);
        view.findViewById(R.id.c9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WeatherPageFragment fragment=new WeatherPageFragment();
                fragment.setCategory("news");
                ((PMain)HomeToolsPage.this.view.getContext()).navigator.push(new FragmentNavigator.Destination(null,fragment));
            }
        });

        bindItem(view.findViewById(R.id.c10)
                , R.drawable.back_material_green
                , "تولد من","مشاهده وضعیت هوا در روز تولد شما"
                , R.drawable.icon_birthday);
        view.findViewById(R.id.c10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PMain)HomeToolsPage.this.view.getContext()).navigator.push(new FragmentNavigator.Destination(BirthdayWeatherFragment.class,null));
            }
        });


        bindItem(view.findViewById(R.id.c11)
                , R.drawable.back_material_purple
                , "داده های تاریخچه ای","نمودارهای سالانه وضعیت هوای یک شهر"
                , R.drawable.icon_history);
        view.findViewById(R.id.c11).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PMain)HomeToolsPage.this.view.getContext()).navigator.push(new FragmentNavigator.Destination(HistoryPage.class,null));
            }
        });

        bindItem(view.findViewById(R.id.c12)
                , R.drawable.back_material_amber
                , "سایت سازمان","ارجاع به سایت سازمان"
                , R.drawable.icon_web);
        view.findViewById(R.id.c12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Instead of pushing a fragment, this tile hands ApiConfig.SITE_URL to the system
                // with an ACTION_VIEW intent, so the system chooses the app that opens it. The
                // activity is started from the stored layout's Context.
                Intent intent=new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(ApiConfig.SITE_URL));
                HomeToolsPage.this.view.getContext().startActivity(intent);
            }
        });

        return view;
    }
}
