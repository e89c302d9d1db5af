/*
 * A horizontal pair of wheels lets the user pick a province and then one of its cities from a
 * fixed built-in table. The province wheel is filled once from the first entry of each row. Each
 * province change refills the city wheel with that row's remaining entries and resets it to the
 * first city. Every value change on either wheel reports the province name joined to the city name
 * to the listener, if one is set.
 */
package com.galvevia.alarmclock.tools.city;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * 地区选择：省份、城市两个滚轮，选中后回调“省份+城市”
 */
public class CityPicker extends LinearLayout {

    /**
     * 每行第一个是省份，后面是它的主要城市
     */
    private static final String[][] CITIES = {
            {"北京市", "东城区", "西城区", "朝阳区", "海淀区", "丰台区"},
            {"天津市", "和平区", "河西区", "南开区", "滨海新区"},
            {"上海市", "黄浦区", "徐汇区", "静安区", "浦东新区"},
            {"重庆市", "渝中区", "江北区", "沙坪坝区", "万州区"},
            {"河北省", "石家庄市", "唐山市", "保定市", "邯郸市", "秦皇岛市"},
            {"山西省", "太原市", "大同市", "长治市", "运城市"},
            {"内蒙古自治区", "呼和浩特市", "包头市", "赤峰市", "鄂尔多斯市"},
            {"辽宁省", "沈阳市", "大连市", "鞍山市", "锦州市"},
            {"吉林省", "长春市", "吉林市", "四平市", "延边朝鲜族自治州"},
            {"黑龙江省", "哈尔滨市", "齐齐哈尔市", "大庆市", "牡丹江市"},
            {"江苏省", "南京市", "苏州市", "无锡市", "常州市", "徐州市"},
            {"浙江省", "杭州市", "宁波市", "温州市", "绍兴市", "金华市"},
            {"安徽省", "合肥市", "芜湖市", "蚌埠市", "安庆市"},
            {"福建省", "福州市", "厦门市", "泉州市", "漳州市"},
            {"江西省", "南昌市", "九江市", "赣州市", "景德镇市"},
            {"山东省", "济南市", "青岛市", "烟台市", "潍坊市", "临沂市"},
            {"河南省", "郑州市", "洛阳市", "开封市", "新乡市", "南阳市"},
            {"湖北省", "武汉市", "宜昌市", "襄阳市", "荆州市"},
            {"湖南省", "长沙市", "株洲市", "湘潭市", "衡阳市", "岳阳市"},
            {"广东省", "广州市", "深圳市", "珠海市", "佛山市", "东莞市", "汕头市"},
            {"广西壮族自治区", "南宁市", "柳州市", "桂林市", "北海市"},
            {"海南省", "海口市", "三亚市", "儋州市"},
            {"四川省", "成都市", "绵阳市", "德阳市", "宜宾市", "南充市"},
            {"贵州省", "贵阳市", "遵义市", "六盘水市", "安顺市"},
            {"云南省", "昆明市", "曲靖市", "大理白族自治州", "丽江市"},
            {"西藏自治区", "拉萨市", "日喀则市", "林芝市"},
            {"陕西省", "西安市", "宝鸡市", "咸阳市", "延安市"},
            {"甘肃省", "兰州市", "天水市", "酒泉市", "嘉峪关市"},
            {"青海省", "西宁市", "海东市", "海西蒙古族藏族自治州"},
            {"宁夏回族自治区", "银川市", "石嘴山市", "吴忠市"},
            {"新疆维吾尔自治区", "乌鲁木齐市", "克拉玛依市", "喀什地区", "伊犁哈萨克自治州"},
            {"香港特别行政区", "香港岛", "九龙", "新界"},
            {"澳门特别行政区", "澳门半岛", "氹仔", "路环"},
            {"台湾省", "台北市", "高雄市", "台中市", "台南市"},
    };

    /**
     * From this class selected is always true, and citySelected is the province and city joined
     * with no separator, such as 广东省深圳市.
     */
    public interface OnSelectingListener {
        void selected(boolean selected, String citySelected);
    }

    private NumberPicker provincePicker;
    private NumberPicker cityPicker;
    private OnSelectingListener onSelectingListener;

    public CityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // Province wheel index i maps straight to row CITIES[i], which onSelected relies on.
        String[] provinces = new String[CITIES.length];
        for (int i = 0; i < CITIES.length; i++) {
            provinces[i] = CITIES[i][0];
        }
        // Views are added in creation order, so the province wheel sits left of the city wheel;
        // cityPicker must exist before showCities runs.
        provincePicker = newPicker(context);
        provincePicker.setMaxValue(provinces.length - 1);
        provincePicker.setDisplayedValues(provinces);
        cityPicker = newPicker(context);
        // Fills the city wheel for the first row so it never starts empty.
        showCities(0);

        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Cities are refilled before reporting, so onSelected reads the new row with city
                // index 0.
                showCities(newVal);
                onSelected();
            }
        });
        cityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onSelected();
            }
        });
    }

    public void setOnSelectingListener(OnSelectingListener onSelectingListener) {
        this.onSelectingListener = onSelectingListener;
    }

    private NumberPicker newPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        // 只能滚动选择，不弹出键盘
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Width 0 with weight 1 splits the row equally between the two wheels.
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void showCities(int province) {
        // Every row holds at least three cities, so the array is never empty; 海南省 has 3 cities,
        // giving a max value of 2.
        String[] cities = new String[CITIES[province].length - 1];
        System.arraycopy(CITIES[province], 1, cities, 0, cities.length);
        // The old labels are dropped first, so the picker never indexes the previous, possibly
        // shorter array while the new max value is applied.
        cityPicker.setDisplayedValues(null);
        cityPicker.setMaxValue(cities.length - 1);
        cityPicker.setDisplayedValues(cities);
        // Resets to the first city, since the previous index may lie past the end of the new row.
        cityPicker.setValue(0);
    }

    private void onSelected() {
        if (onSelectingListener != null) {
            String[] province = CITIES[provincePicker.getValue()];
            // Adding 1 skips the province name at index 0: on row 广东省, city wheel value 1 picks
            // index 2, which is 深圳市.
            onSelectingListener.selected(true, province[0] + province[cityPicker.getValue() + 1]);
        }
    }
}
