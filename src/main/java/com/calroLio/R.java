package com.calroLio;

public final class R {
	public static final class drawable {
		public static final int laptop_battery=0x7f020000;
		public static final int stat_sys_battery_0=0x7f020001;
		public static final int stat_sys_battery_10=0x7f020002;
		public static final int stat_sys_battery_100=0x7f020003;
		public static final int stat_sys_battery_20=0x7f020004;
		public static final int stat_sys_battery_40=0x7f020005;
		public static final int stat_sys_battery_60=0x7f020006;
		public static final int stat_sys_battery_80=0x7f020007;
	}
	public static final class id {
		public static final int alertLevel=0x7f070006;
		public static final int level20=0x7f070009;
		public static final int level40=0x7f070008;
		public static final int level60=0x7f070007;
		public static final int levelCustom=0x7f07000a;
		public static final int name=0x7f070001;
		public static final int startTime=0x7f07000c;
		public static final int endTime=0x7f07000d;
		public static final int levelText=0x7f07000b;
		public static final int text1=0x7f070000;
		public static final int Viewcount=0x7f070003;
		public static final int ViewComment=0x7f070004;
		public static final int save=0x7f070005;
		public static final int ViewLastSeen=0x7f070002;
	}
	public static final class attr {
	}
	public static final class layout {
		public static final int location_row=0x7f030002;
		public static final int critical=0x7f030000;
		public static final int main=0x7f030004;
		public static final int location_view=0x7f030003;
		public static final int start=0x7f030005;
		public static final int location_list=0x7f030001;
	}
	public static final class color {
		public static final int translucent_red=0x7f050002;
		public static final int opaque_red=0x7f050000;
		public static final int batt_green=0x7f050003;
		public static final int batt_black=0x7f050004;
		public static final int white=0x7f050001;
	}
	public static final class string {
		public static final int startTime=0x7f060016;
		public static final int comment=0x7f060014;
		public static final int save=0x7f060013;
		public static final int intro=0x7f06001a;
		public static final int warnLevel=0x7f060002;
		public static final int menuDelete=0x7f06000d;
		public static final int criticalGUI=0x7f060019;
		public static final int level20=0x7f060006;
		public static final int menuStop=0x7f06000c;
		public static final int levelCustom=0x7f060007;
		public static final int donate=0x7f060011;
		public static final int criticalNotification=0x7f060018;
		public static final int level40=0x7f060005;
		public static final int settings=0x7f060003;
		public static final int hello=0x7f060000;
		public static final int app_name=0x7f060001;
		public static final int level60=0x7f060004;
		public static final int viewLast=0x7f06000a;
		public static final int menuDonate=0x7f06000f;
		public static final int menuView=0x7f06000b;
		public static final int menuSettings=0x7f06000e;
		public static final int locationsTitle=0x7f060010;
		public static final int warnTime=0x7f060015;
		public static final int notify=0x7f060012;
		public static final int endTime=0x7f060017;
		public static final int viewName=0x7f060008;
		public static final int viewCount=0x7f060009;
	}
	public static final class raw {
		public static final int beep=0x7f040000;
		public static final int redalert=0x7f040001;
	}
}
