/*
 * Personal task dashboard: once the view exists it binds four progress views, a line chart, a
 * ranking title and two ranking containers by id. Each progress view is wired to open a report
 * screen, and the chart and ranking are filled from local tables. onCreate registers the fragment
 * on its own notifier, and onCreateView keeps the root view that internalFindViewById searches.
 * onViewCreated fires the notifier, so onViewChanged runs only with views in place. onDestroyView
 * clears every view reference again.
 */
package app.customer.ui;

import lecho.lib.hellocharts.util.ChartUtils;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.fenxiao.R;

import app.dialog.BaseFragment;
import app.dialog.HorizontalChartView;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.DbUtils;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class PersonalTaskFragment extends SalesProgressFragment implements HasViews, OnViewChangedListener {
	public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

	@Override
	public void onViewChanged(HasViews finder) {
		visitProgress = finder.internalFindViewById(R.id.taskJRBF);
		salesProgress = finder.internalFindViewById(R.id.taskJRXS);
		newCustomerProgress = finder.internalFindViewById(R.id.taskJRXZ);
		monthSalesProgress = finder.internalFindViewById(R.id.taskBYXS);
		lineChart = finder.internalFindViewById(R.id.lineChartView_task);// 折线图
		titleText = finder.internalFindViewById(R.id.textView_task_monthRanking);// 月度排行标题
		chartContainer = finder.internalFindViewById(R.id.linearLayout_personal_task);// 个人横条排行容器
		progressContainer = finder.internalFindViewById(R.id.llUserRanking);// 横条排行容器
		View text_title = finder.internalFindViewById(R.id.textView_title_back);

		// Each click handler is attached only if its view exists in the layout, and it opens the
		// target screen through the host activity.
		if (visitProgress != null) {
			visitProgress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PersonalTaskFragment.this.activity.showFragment(VisitReportFragment2.newInstance(), false);
				}
			});
		}

		if (salesProgress != null) {
			salesProgress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PersonalTaskFragment.this.activity.showFragment(RefreshFragment.newInstance(), false);
				}
			});
		}
		if (newCustomerProgress != null) {
			newCustomerProgress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PersonalTaskFragment.this.activity.showFragment(CustomerListFragment4.newInstance(), false);
				}
			});
		}
		if (monthSalesProgress != null) {
			monthSalesProgress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseFragment fragment = SalesSummaryFragment.newInstance();
					fragment.pendingData = 1;
					PersonalTaskFragment.this.activity.showFragment(fragment, false);
				}
			});
		}
		if (text_title != null) {
			text_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PersonalTaskFragment.this.reloadData();
				}
			});
		}
		// The inherited statistics load is only queued here, so the chart and ranking below are
		// built without waiting for it.
		this.loadStatistics();

		// 赋值折线图的数据
		List<Line> lines = new ArrayList<Line>();// 折线
		List<AxisValue> xAxPointList = new ArrayList<AxisValue>();// X轴刻度
		List<AxisValue> yAxPointList = new ArrayList<AxisValue>();// Y轴刻度
		// 折线颜色
		int[] flagColor=new int[]{R.color.black_color_7,R.color.progress_background_xiaoshou,R.color.ics_orange_dark};
		// substr(rq,1,7) keeps the first seven characters of rq, so all rows sharing that prefix
		// collapse to one month, sorted ascending.
		Table monthTable=DbUtils.query("select distinct substr(rq,1,7) rq from XS_YWYYDXSQS order by rq asc ").getTable(0);
		if(monthTable!=null&&monthTable.getRowCount()>0)
		{
			// Reads at most rows 0 to 2 of monthTable, bounded by its row count; each month's
			// line takes the matching entry of flagColor.
			for (int i=0;i<Math.min(3, monthTable.getRowCount());i++)
			{
			    List<PointValue> points = new ArrayList<PointValue>();// 当前曲线点集合
				Row dm=monthTable.getRow(i);
				// The LIKE pattern is the month prefix plus %, so every row of that month is read.
				// Each amount's x value is its position j in RQ order.
				Table tablelines=DbUtils.queryHelper("select je from XS_YWYYDXSQS where RQ like ? order by RQ asc ",new String[]{dm.getString(dm.table.getFieldIndex("rq")) + "%"}).getTable(0);
				// A month without amounts adds no line, while later months keep their own color
				// index i.
				if(tablelines!=null&&tablelines.getRowCount()>0)
				{
					for (int j = 0; j < tablelines.getRowCount(); j++) {
						Row point = tablelines.getRow(j);
						points.add(new PointValue(j, point.getDecimal(point.table.getFieldIndex("je"),-1).floatValue()));
					}

					Line newline=new Line(points);
					// 设置折线颜色
					newline.setColor(getResources().getColor(flagColor[i]));
					newline.setHasPoints(false);

					lines.add(newline);
				}

			}
			// The x axis always gets labels 0 to 29, whatever the number of points per month.
			for (int i = 0; i < 30; i++)
				xAxPointList.add(new AxisValue(i));
			Table moneyArea=DbUtils.query("select min(je) minMoney,max(je) maxMoney from XS_YWYYDXSQS").getTable(0);
			Row cc=moneyArea.getRow(0);
			// The y range spans the whole table's min and max amount, with negatives clamped to 0.
			float minValue=cc.getDecimal(cc.table.getFieldIndex("minMoney"),-1).floatValue();
			if(minValue<0f)
			{
				minValue=0f;
			}
			float maxValue=cc.getDecimal(cc.table.getFieldIndex("maxMoney"),-1).floatValue();
			if(maxValue<0f)
			{
				maxValue=0f;
			}
			// Six labels split the range into five equal steps, e.g. min 0 and max 500 give 0,
			// 100, 200, 300, 400, 500.
			float dis=(maxValue-minValue)/5;
			for (int i = 0; i < 6; i++)
			{
				yAxPointList.add(new AxisValue(minValue + dis * i));
			}

			LineChartData mdata = new LineChartData(lines);
			// 自定义x轴相关数据
			Axis xAxis = new Axis(xAxPointList);
			// 自定义y轴相关数据
			Axis yAxis = new Axis(yAxPointList);
			yAxis.setHasLines(true);
			yAxis.setMaxLabelChars(7);
			mdata.setAxisXBottom(xAxis);
			mdata.setAxisYLeft(yAxis);
			lineChart.setViewportCalculationEnabled(true);// 更新坐标轴数据
			lineChart.setZoomEnabled(false);// 不能放大缩小
			lineChart.setLineChartData(mdata);
		}
		// 赋值月度排行
		try {
			Row mdyt = SalesQueries.fetchUserCdPermission(UserSession.userId,UUID.fromString("04979DCC-8A86-4CBC-A59D-C6B1D54EA2EF"));
			// A null permission row counts as allowed. Otherwise Field1 governs the monthly
			// ranking and Field2 whether other salesmen's bars are shown.
			boolean canSeeDYPH = mdyt == null || mdyt.getBoolean("Field1");
			Row grfx = SalesQueries.fetchUserCdPermission(UserSession.userId,UUID.fromString("04979DCC-8A86-4CBC-A59D-C6B1D54EA2EF"));
			boolean canSeeGRFX = grfx == null || grfx.getBoolean("Field2");
			if(!canSeeDYPH&&!canSeeGRFX)
			{
				progressContainer.setVisibility(View.GONE);
			}
			else
			{
				// Sorting by byxs descending puts the best monthly figure in row 0, which scales
				// every bar.
				Table showTable = DbUtils.query("select * from xs_ydxsph order by byxs desc").getTable(0);
				if (showTable != null && showTable.getRowCount() > 0)// 查询结果下雨0说明有数据
				{
					DisplayMetrics dm = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
					int screenWidth = dm.widthPixels;     //获取屏幕宽度，根据屏幕宽度的比例给横向条的长度赋值

					Row zuihdbc = showTable.getRow(0);
					double zuiHUol = zuihdbc.getDouble(zuihdbc.table.getFieldIndex("byxs"),-1);       //获取最好的月度成绩
					// Stays 0 when no row matches the current salesman.
					int mydt=0;      //销售我的月度排行
					for (Row row : showTable.rows) {
						//判断权限，没权限时只查询自己的
						UUID ywyid=row.getUuid(row.table.getFieldIndex("ywyid"));
						if(ywyid.equals(UserSession.salesmanGuid))
						{
							mydt=row.getInt(row.table.getFieldIndex("bypm"));
						}
						// Without the Field2 right only the salesman's own bar is added, yet the
						// rank and total still count every row.
						if (canSeeGRFX|| ywyid.equals(UserSession.salesmanGuid)) {
							HorizontalChartView view = new HorizontalChartView(
									PersonalTaskFragment.this.getActivity());

							// 读取人员的名称和销售额
							String ywyxm = row.getString(row.table.getFieldIndex("ywyxm"));
						    double xsje = row.getDouble(row.table.getFieldIndex("byxs"),-1);

							if (!TextUtils.isEmpty(ywyxm)) {
								view.nameView.setText(ywyxm);
							}
							// Clamping negative sales keeps the bar width from going negative.
							if (xsje < 0) {
								xsje = 0;
							}
							// E.g. sales 600 against a best of 1200 on a 1080-pixel screen give
							// 600/1200 × 756 = 378 pixels.
							ViewGroup.LayoutParams layoutParams = view.barView.getLayoutParams();
							// 根据销售额占最好月度业绩的百分比来文字横条所占的长度，横条最长占屏幕的70%
							layoutParams.width = (int) (xsje / zuiHUol * (screenWidth * 0.7));

							view.setOnClickListener(v -> openTaskDetail(ywyid, v));
							chartContainer.addView(view);
						}
					}
					String titlestring;
					// With no rank found, the title gives the row count as both rank and total,
					// i.e. last place.
					if(mydt>0)
					{
						titlestring = String.format("月度销售排行,我排第%s名,总人数%s", String.valueOf(mydt),String.valueOf(showTable.getRowCount()));
					}
					else
					{
						titlestring = String.format("月度销售排行,我排第%s名,总人数%s", String.valueOf(showTable.getRowCount()),String.valueOf(showTable.getRowCount()));
					}
					titleText.setText(titlestring);
				}
			}
		} catch (Exception ex) {
			SalesQueries.writeLog("用户中心异常:ucPersonalTaskFragment.generateDefaultData()", ex.getMessage());
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swaps in eventBus while super.onCreate runs, so the registration lands on this
		// fragment's notifier. The previous notifier is then restored.
		OnViewChangedNotifier outer = OnViewChangedNotifier.replaceNotifier(eventBus);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(outer);
	}

	public View rootView;


	public PersonalTaskFragment(){
		new HashMap<>();
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Gives null while no root view is held, before onCreateView and after onDestroyView.
		return rootView == null ? null : (T)rootView.findViewById(id);
	}


    @Override                                                                                       //加载统计数据的方法
    public void loadStatistics()
    {
		// Runs the inherited load through BackgroundExecutor; any Throwable goes to the default uncaught
		// handler instead of being swallowed.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

			@Override
			public void execute()
			{
				try
				{
					PersonalTaskFragment.super.loadStatistics();
				}
				catch (Throwable e)
				{
					Thread.getDefaultUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view wins; the personal task layout is inflated only when the parent
        // returns none.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(this.rootView == null){
            this.rootView = inflater.inflate(R.layout.fragment_personal_task, container, false);
        }
        return this.rootView;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the references after super.onDestroyView drops the old views, and lookups
		// return null until a new view exists.
		rootView = null;
		visitProgress = null;
		salesProgress = null;
		newCustomerProgress = null;
		monthSalesProgress = null;
		lineChart = null;
		titleText = null;
		chartContainer = null;
		progressContainer = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		eventBus.notifyViewChanged(this);
	}

	
}
