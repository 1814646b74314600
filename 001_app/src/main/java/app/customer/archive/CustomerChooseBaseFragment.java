/*
 * Holds the state and data loading for a three-level customer picker: top-level categories,
 * second-level categories under the chosen one, and customers under the chosen second-level
 * category. loadSmallCategories queries the database, preselects the first result and cascades
 * into loadCustomers, which fills the customer list. The view fields and adapters are public so
 * that the subclass that binds views, the click listeners and the search listener can set and
 * drive them. Both load methods assume the adapters are already assigned. The nested item views
 * draw category and customer rows, and the instances are built through injected subclasses that
 * inflate their layouts.
 */
package app.customer.archive;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import org.androidannotations.api.builder.FragmentBuilder;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.R;

import app.data.ColumnType;
import app.data.Field2;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.sales.Customer;
import app.sales.query.SalesQueries;

import java.util.UUID;

public class CustomerChooseBaseFragment extends BaseFragment {

    /**
     * Construction goes through CustomerChooseFragment's builder, so the returned object is always
     * that subclass, which is what wires the views and adapters.
     */
    public static CustomerChooseBaseFragment newInstance() {
        FragmentBuilder<?, ?> builder = CustomerChooseFragment.newBuilder();
        return (CustomerChooseFragment) builder.build();
    }

    public DelayBindRecyclerView bigCategoryList;

    public DelayBindRecyclerView smallCategoryList;

    public DelayBindRecyclerView customerList;

    public EditTextDelayOnChanged searchInput;

    public CategoryAdapter bigCategoryAdapter;

    public CategoryAdapter smallCategoryAdapter;

    public CustomerAdapter customerAdapter;

    public UUID selectedBigCategoryId;

    public UUID selectedSmallCategoryId;

    public CustomerChooseBaseFragment() {
        // Both ids start as the empty GUID, meaning nothing is chosen yet; loadSmallCategories and
        // loadCustomers overwrite them.
        this.selectedBigCategoryId = GuidHelper.emptyGuid();
        this.selectedSmallCategoryId = GuidHelper.emptyGuid();
    }

    /**
     * 根据大分类加载小分类
     */
    public final void loadSmallCategories(Row bigCategory) {
        // The "id" column of the given row becomes the selected top-level id before the query,
        // because the query reads it back from the field.
        this.selectedBigCategoryId = bigCategory.getUuid(bigCategory.table.getFieldIndex("id"));
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
        UUID bigCategoryId = this.selectedBigCategoryId;
        // When the id equals the empty GUID, the first form lists parent categories that have a
        // child category holding a customer from the SalesQueries subquery, with the category
        // named '业务员' given PX '1' and the rest '5'. Otherwise it lists the child categories whose
        // FLBID is the given id, all with PX 5. Rows are then sorted by PX as an integer, then by
        // name.
        Table smallCategoryList = DbUtils.query(
                (bigCategoryId.equals(GuidHelper.emptyGuid()))
						? new StringBuilder("SELECT DISTINCT FLB.ID" + ",FLB.KHLBMC" + ",FLB.FLBID AS FLBID " + ", 0 GS" + ", CASE WHEN FLB.KHLBMC = '业务员' THEN '1' ELSE '5' END AS PX " + " FROM XS_KHLB FLB" + " INNER JOIN XS_KHLB KHLB ON FLB.ID = KHLB.FLBID" + " INNER JOIN XS_KHDA KHDA ON KHDA.KHLBID = KHLB.ID AND KHDA.ID IN ")
						.append(SalesQueries.buildCustomerIdSubquery())
						.toString()
						: new StringBuilder("SELECT DISTINCT KHLB.ID" + ",KHLB.KHLBMC" + ", KHLB.FLBID" + ", 0 GS" + ", 5 PX" + " FROM XS_KHLB KHLB" + " INNER JOIN XS_KHDA KHDA ON KHDA.KHLBID = KHLB.ID ")
						.append("WHERE KHLB.FLBID = '").append(bigCategoryId.toString()).append("' AND KHDA.ID IN ")
						.append(SalesQueries.buildCustomerIdSubquery())
						.toString()
        ).getTable(0).sort(
                new Field2("px", ColumnType.Int),
                new Field2("khlbmc")
        );

		// With no rows, selectedPosition is left as it was and loadCustomers is not called, so the
		// customer list keeps its previous contents.
		if (smallCategoryList.getRowCount() > 0) {
			smallCategoryAdapter.selectedPosition = 0;
		}
		// selectedPosition is assigned before setData so that it is already in place when the new
		// rows reach the adapter.
		smallCategoryAdapter.setData(smallCategoryList);
		// 加载客户
		if (smallCategoryList.getRowCount() > 0) {
			// The first second-level category, the same row preselected above, drives the customer
			// list.
			loadCustomers(smallCategoryList.getRow(0));
		}
    }

    /**
     * 根据小分类加载客户
     */
    public final void loadCustomers(Row smallCategory) {

        // The id is stored first and is then bound, as its string form, to the single ? parameter
        // of the query.
        selectedSmallCategoryId = smallCategory.getUuid(smallCategory.table.getFieldIndex("id"));

        // A customer is listed only if it is on at least one route (xs_xldy joined to xs_xlda) and
        // both the customer and the route have sfzf '0'. DISTINCT keeps a customer on several
        // routes to one row. zhbfsj and distance are constant columns with the same value on every
        // row. Names are ordered with SQLite's LOCALIZED collation.
        Table customers = DbUtils.queryHelper("select distinct a.id, a.khmc, a.dh, a.xxdz, a.lxr, \n" +
                "a.AliLng, a.AliLat, a.khbh, a.yyzzh, a.sfpztkh, \n" +
                "a.bfzq, '2000-01-01' zhbfsj, 999999.99 distance,\n" +
                "a.khlbid, a.spkh\n" +
                "from xs_khda a\n" +
                "inner join xs_xldy b on b.khid = a.id\n" +
                "inner join xs_xlda c on c.id = b.xlid\n" +
                " left join xs_khlb khlb on a.khlbid = khlb.id\n" +
                "where a.sfzf = '0'\n" +
                "and c.sfzf = '0'\n" +
                " and khlb.id = ?  \n" +
                "order by a.khmc COLLATE LOCALIZED asc", new String[]{this.selectedSmallCategoryId.toString()}).getTable(0);

		customerAdapter.setData(customers);
    }

    /**
     * Shared by both category lists. Each holder copies itemClickListener when it is created, so
     * the listener must be set before the first holder is made.
     */
    public static class CategoryAdapter extends DelayBindRecyclerView.RecyclerAdapter {


        @NonNull
        @Override
        public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder viewHolder = new DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder(CategoryItemView.create(parent.getContext()));
			viewHolder.clickListener = itemClickListener;
			return viewHolder;
        }

        public CategoryAdapter() {

        }
    }


    /**
     * Shows one category name, painted blue with white text when selected and white with dark text
     * otherwise. nameView is not found here but assigned by the injected subclass after inflation,
     * so instances must come from create.
     */
    public static class CategoryItemView extends LinearLayout implements DelayBindRecyclerView.SelectableItem {

        public static CategoryItemView create(@NonNull Context context) {
            CustomerChooseFragment.InjectedCategoryItemView view = new CustomerChooseFragment.InjectedCategoryItemView(context);
            // The view is built in code rather than from XML, so onFinishInflate is called by
            // hand; that call inflates the item layout and fills nameView.
            view.onFinishInflate();
            return view;
        }

        @Override
        public void setSelectedStatus(boolean selected) {
            if (selected) {
                this.setBackgroundResource(R.color.blue_main);
                this.nameView.setTextColor(Color.WHITE);
            } else {
                this.setBackgroundResource(R.color.white);
                this.nameView.setTextColor(this.getResources().getColor(R.color.productName_black));
            }
        }

        public TextView nameView;

        /**
         * 行表格
         */
        public Row dataRow = null;

        @Override
        public void load() {
            // Relies on dataRow having been set by bindItem; the KHLBMC column holds the displayed
            // name.
            nameView.setText(dataRow.getString(dataRow.table.getFieldIndex("KHLBMC")));
        }

        public CategoryItemView(@NonNull Context context) {
            super(context);

            this.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            ));
        }

        @Override
        public void bindItem(int rank, Row row, boolean selected) {
            // The selected flag is ignored here; highlighting comes only through
            // setSelectedStatus.
            this.dataRow = row;
            nameView.setText(row.getString(row.table.getFieldIndex("KHLBMC")));
        }

        @Override
        public boolean isLoaded() {
            // Always reports loaded, as bindItem fills the view directly.
            return true;
        }

        /**
         * 获取行表格
         */
        public Row getDataRow() {
            return dataRow;
        }
    }


    /**
     * Unlike CategoryAdapter, it hands itemClickListener to the holder through the holder's
     * constructor.
     */
    public static class CustomerAdapter extends DelayBindRecyclerView.RecyclerAdapter {

        @NonNull
        @Override
        public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder(CustomerItemView.create(parent.getContext()), itemClickListener);
        }

        public CustomerAdapter() {

        }
    }

    /**
     * Shows one customer with its 1-based position, name, contact, code, address and photo.
     */
    public static class CustomerItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {

        public static CustomerItemView create(@NonNull Context context) {
            CustomerChooseFragment.InjectedCustomerItemView view = new CustomerChooseFragment.InjectedCustomerItemView(context);
            view.onFinishInflate();
            return view;
        }

        public ImageView avatarView;

        public TextView lineNoView;

        public TextView nameView;

        public TextView contactView;

        public TextView phoneView;

        public TextView addressView;

        /**
         * 行表格
         */
        public Row dataRow = null;

        /**
         * Empty because bindItem does all the work and isLoaded reports true.
         */
        @Override
        public void load() {

        }

        public CustomerItemView(@NonNull Context context) {
            super(context);
            {
                this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }

        @Override
        public void bindItem(int rank, Row row, boolean selected) {
            this.dataRow = row;
            // The Customer is cached in the row's extras under "khda", so it is looked up by id
            // only on a row's first bind; CustomerClickListener reads and fills the same cache.
            Customer customer = null;
            if (row.getExtra("khda") != null) {
                customer = (Customer) row.getExtra("khda");
            } else {
                UUID id = row.getUuid(row.table.getFieldIndex("id"));
                customer = Customer.findById(id);
                row.extras.put("khda", customer);
            }
            // rank is zero-based, so rank 0 shows as "1".
            lineNoView.setText((rank + 1) + "");
            nameView.setText(customer.name);
            contactView.setText(customer.contact);
            phoneView.setText(customer.code);
            addressView.setText(customer.address);
            // Glide loads the photo as a bitmap, crops it to fill the avatar, and shows
            // ic_customer while loading and on failure.
            BitmapTypeRequest request = Glide.with(this.getContext()).load(customer.getPhotoUrl()).asBitmap();
            request.centerCrop();
            request.placeholder(R.drawable.ic_customer);
            request.error(R.drawable.ic_customer);
            request.into(avatarView);
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        /**
         * 获取行表格
         */
        public Row getDataRow() {
            return dataRow;
        }
    }
}
