/*
 * Turns an inflated view into its generated data binding object by mapping Android layout resource
 * ids to binding classes. A static SparseIntArray built once at class initialization converts each
 * layout resource id into a local index from 1 to 45. The single-view getDataBinder switches on
 * that index, checks that the view's tag is the expected "layout/<name>_0" string, and constructs
 * the matching binding from the o5 package with the caller's component and view. Unknown layout
 * ids give null, while a missing or wrong tag throws. collectDependencies hands back one further
 * mapper from the data binding base adapters library.
 */
package com.ixrilor.fenxiao;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import b5.MessageUtils;

import java.util.ArrayList;
import java.util.List;

import o5.AgreementOperationContractItemLayoutBinding;
import o5.AgreementOperationFacilityItemLayoutBinding;
import o5.AgreementOperationInfoItemLayoutBinding;
import o5.AgreementOperationPlanItemLayoutBinding;
import o5.AssetInfoItemLayoutBinding;
import o5.CustomerLineMapMainBinding;
import o5.DialogSelectDateShortcutNewBinding;
import o5.DialogTitleBarIncludeBinding;
import o5.DividerHeightSmallStyleBinding;
import o5.DividerWidthBigStyleBinding;
import o5.DividerWidthSmallStyleBinding;
import o5.FragmentAgreementOperationBinding;
import o5.FragmentAssetDetailBinding;
import o5.FragmentBfrbBinding;
import o5.FragmentCustomerPromotionCheckLayoutBinding;
import o5.FragmentMyCenterMainBinding;
import o5.FragmentOrderPrintInfoBinding;
import o5.FragmentSetMainBinding;
import o5.FragmentSfkBinding;
import o5.FragmentSfkFkBinding;
import o5.FragmentSfkSkBinding;
import o5.FragmentSfkSkListitemBinding;
import o5.FragmentSplashBinding;
import o5.FragmentStockManageBinding;
import o5.FragmentSystemInformationBinding;
import o5.ListItemAgreementOperationContractItemBinding;
import o5.ListItemAgreementOperationFacilityItemBinding;
import o5.ListItemAgreementOperationPlanItemBinding;
import o5.ListItemAgreementOperationPlanItemCpItemBinding;
import o5.ListItemAgreementOperationPlanItemItemItemBinding;
import o5.ListItemAgreementOperationPlanTotalItemBinding;
import o5.ListItemAssetCategoryBinding;
import o5.ListItemAssetCategoryTwoBinding;
import o5.ListItemNineGridNewBinding;
import o5.ListItemNineMoveGridBinding;
import o5.ListItemSelectAgreementProductBinding;
import o5.ListItemSelectProductCategoryThreeAddOrderSelectBinding;
import o5.LlEmptyGoneBinding;
import o5.ProductEditHorizontalIncludeBinding;
import o5.ViewAgreementTitleBinding;
import o5.ViewEmptyImageBinding;
import o5.ViewHintMessageLayoutBinding;
import o5.ViewLineBinding;
import o5.ViewSpaceBinding;
import o5.ViewsubSearchVoiceBinding;

/**
 * Keeps no instance state: the lookup table and every index constant are static, so any two
 * instances give identical results. It overrides the androidx DataBinderMapper hooks for
 * single-view binding, multi-view binding and dependent mappers.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices run from 1 to 45 with no gaps, and none is 0. Zero stays free because
   * SparseIntArray.get returns 0 for an absent key, and getDataBinder reads 0 as "not a layout of
   * this mapper". Each constant is both the value stored in the table and a switch label, so a new
   * layout needs the next free number (46), a put in the static block and a matching case.
   */
  private static final int LAYOUT_AGREEMENTOPERATIONCONTRACTITEMLAYOUT = 1;

  private static final int LAYOUT_AGREEMENTOPERATIONFACILITYITEMLAYOUT = 2;

  private static final int LAYOUT_AGREEMENTOPERATIONINFOITEMLAYOUT = 3;

  private static final int LAYOUT_AGREEMENTOPERATIONPLANITEMLAYOUT = 4;

  private static final int LAYOUT_ASSETINFOITEMLAYOUT = 5;

  private static final int LAYOUT_CUSTOMERLINEMAPMAIN = 6;

  private static final int LAYOUT_DIALOGSELECTDATESHORTCUTNEW = 7;

  private static final int LAYOUT_DIALOGTITLEBARINCLUDE = 8;

  private static final int LAYOUT_DIVIDERHEIGHTSMALLSTYLE = 9;

  private static final int LAYOUT_DIVIDERWIDTHBIGSTYLE = 10;

  private static final int LAYOUT_DIVIDERWIDTHSMALLSTYLE = 11;

  private static final int LAYOUT_FRAGMENTAGREEMENTOPERATION = 12;

  private static final int LAYOUT_FRAGMENTASSETDETAIL = 13;

  private static final int LAYOUT_FRAGMENTBFRB = 14;

  private static final int LAYOUT_FRAGMENTCUSTOMERPROMOTIONCHECKLAYOUT = 15;

  private static final int LAYOUT_FRAGMENTMYCENTERMAIN = 16;

  private static final int LAYOUT_FRAGMENTORDERPRINTINFO = 17;

  private static final int LAYOUT_FRAGMENTSETMAIN = 18;

  private static final int LAYOUT_FRAGMENTSFK = 19;

  private static final int LAYOUT_FRAGMENTSFKFK = 20;

  private static final int LAYOUT_FRAGMENTSFKSK = 21;

  private static final int LAYOUT_FRAGMENTSFKSKLISTITEM = 22;

  private static final int LAYOUT_FRAGMENTSPLASH = 23;

  private static final int LAYOUT_FRAGMENTSTOCKMANAGE = 24;

  private static final int LAYOUT_FRAGMENTSYSTEMINFORMATION = 25;

  private static final int LAYOUT_LISTITEMAGREEMENTOPERATIONCONTRACTITEM = 26;

  private static final int LAYOUT_LISTITEMAGREEMENTOPERATIONFACILITYITEM = 27;

  private static final int LAYOUT_LISTITEMAGREEMENTOPERATIONPLANITEM = 28;

  private static final int LAYOUT_LISTITEMAGREEMENTOPERATIONPLANITEMCPITEM = 29;

  private static final int LAYOUT_LISTITEMAGREEMENTOPERATIONPLANITEMITEMITEM = 30;

  private static final int LAYOUT_LISTITEMAGREEMENTOPERATIONPLANTOTALITEM = 31;

  private static final int LAYOUT_LISTITEMASSETCATEGORY = 32;

  private static final int LAYOUT_LISTITEMASSETCATEGORYTWO = 33;

  private static final int LAYOUT_LISTITEMNINEGRIDNEW = 34;

  private static final int LAYOUT_LISTITEMNINEMOVEGRID = 35;

  private static final int LAYOUT_LISTITEMSELECTAGREEMENTPRODUCT = 36;

  private static final int LAYOUT_LISTITEMSELECTPRODUCTCATEGORYTHREEADDORDERSELECT = 37;

  private static final int LAYOUT_LLEMPTYGONE = 38;

  private static final int LAYOUT_PRODUCTEDITHORIZONTALINCLUDE = 39;

  private static final int LAYOUT_VIEWAGREEMENTTITLE = 40;

  private static final int LAYOUT_VIEWEMPTYIMAGE = 41;

  private static final int LAYOUT_VIEWHINTMESSAGELAYOUT = 42;

  private static final int LAYOUT_VIEWLINE = 43;

  private static final int LAYOUT_VIEWSPACE = 44;

  /**
   * 45 is the highest index. It equals the number of entries and the initial capacity passed to
   * the SparseIntArray below, so a new layout should also raise that capacity to avoid the array
   * growing.
   */
  private static final int LAYOUT_VIEWSUBSEARCHVOICE = 45;

  // Maps layout resource ids to the local indices used by getDataBinder
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(45);

  static {
    // Runs once when the class is initialized, before either getDataBinder can read the table, and
    // none of this class's methods writes to it afterwards. SparseIntArray keeps its keys sorted
    // and looks them up by binary search, so the order of these puts does not affect results. For
    // example, after this block INTERNAL_LAYOUT_ID_LOOKUP.get(R.layout.fragment_splash) returns
    // 23, while any layout id not listed here returns 0.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.agreement_operation_contract_item_layout, LAYOUT_AGREEMENTOPERATIONCONTRACTITEMLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.agreement_operation_facility_item_layout, LAYOUT_AGREEMENTOPERATIONFACILITYITEMLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.agreement_operation_info_item_layout, LAYOUT_AGREEMENTOPERATIONINFOITEMLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.agreement_operation_plan_item_layout, LAYOUT_AGREEMENTOPERATIONPLANITEMLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.asset_info_item_layout, LAYOUT_ASSETINFOITEMLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.customer_line_map_main, LAYOUT_CUSTOMERLINEMAPMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_select_date_shortcut_new, LAYOUT_DIALOGSELECTDATESHORTCUTNEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_title_bar_include, LAYOUT_DIALOGTITLEBARINCLUDE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.divider_height_small_style, LAYOUT_DIVIDERHEIGHTSMALLSTYLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.divider_width_big_style, LAYOUT_DIVIDERWIDTHBIGSTYLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.divider_width_small_style, LAYOUT_DIVIDERWIDTHSMALLSTYLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_agreement_operation, LAYOUT_FRAGMENTAGREEMENTOPERATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_asset_detail, LAYOUT_FRAGMENTASSETDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_bfrb, LAYOUT_FRAGMENTBFRB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_customer_promotion_check_layout, LAYOUT_FRAGMENTCUSTOMERPROMOTIONCHECKLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_my_center_main, LAYOUT_FRAGMENTMYCENTERMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_order_print_info, LAYOUT_FRAGMENTORDERPRINTINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_set_main, LAYOUT_FRAGMENTSETMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_sfk, LAYOUT_FRAGMENTSFK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_sfk_fk, LAYOUT_FRAGMENTSFKFK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_sfk_sk, LAYOUT_FRAGMENTSFKSK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_sfk_sk_listitem, LAYOUT_FRAGMENTSFKSKLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_splash, LAYOUT_FRAGMENTSPLASH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_stock_manage, LAYOUT_FRAGMENTSTOCKMANAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_system_information, LAYOUT_FRAGMENTSYSTEMINFORMATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_agreement_operation_contract_item, LAYOUT_LISTITEMAGREEMENTOPERATIONCONTRACTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_agreement_operation_facility_item, LAYOUT_LISTITEMAGREEMENTOPERATIONFACILITYITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_agreement_operation_plan_item, LAYOUT_LISTITEMAGREEMENTOPERATIONPLANITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_agreement_operation_plan_item_cp_item, LAYOUT_LISTITEMAGREEMENTOPERATIONPLANITEMCPITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_agreement_operation_plan_item_item_item, LAYOUT_LISTITEMAGREEMENTOPERATIONPLANITEMITEMITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_agreement_operation_plan_total_item, LAYOUT_LISTITEMAGREEMENTOPERATIONPLANTOTALITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_asset_category, LAYOUT_LISTITEMASSETCATEGORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_asset_category_two, LAYOUT_LISTITEMASSETCATEGORYTWO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_nine_grid_new, LAYOUT_LISTITEMNINEGRIDNEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_nine_move_grid, LAYOUT_LISTITEMNINEMOVEGRID);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_select_agreement_product, LAYOUT_LISTITEMSELECTAGREEMENTPRODUCT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_item_select_product_category_three_add_order_select, LAYOUT_LISTITEMSELECTPRODUCTCATEGORYTHREEADDORDERSELECT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.ll_empty_gone, LAYOUT_LLEMPTYGONE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.product_edit_horizontal_include, LAYOUT_PRODUCTEDITHORIZONTALINCLUDE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_agreement_title, LAYOUT_VIEWAGREEMENTTITLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_empty_image, LAYOUT_VIEWEMPTYIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_hint_message_layout, LAYOUT_VIEWHINTMESSAGELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_line, LAYOUT_VIEWLINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_space, LAYOUT_VIEWSPACE);
    // The 45th and last put fills the capacity given to the constructor exactly, so building the
    // table needs no reallocation.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.viewsub_search_voice, LAYOUT_VIEWSUBSEARCHVOICE);
  }

  /**
   * Has three possible outcomes. A known layout with the right tag returns a new binding. A known
   * layout with a null or wrong tag throws. A layout id that is not in the table returns null, and
   * in that case the view's tag is never read.
   */
  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Converts the global resource id into this mapper's local index. For example,
    // R.layout.view_line gives 43, and an id this mapper does not know, including 0, gives 0.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // The strict "greater than zero" test works only because no index constant is 0. It sends
    // unknown layouts straight to the final return null without touching the view.
    if(localizedLayoutId > 0) {
      // The tag is read only after the layout is known to belong to this mapper. An untagged view
      // from some other layout therefore still gets null back instead of an exception.
      final Object tag = view.getTag();
      // A null tag is rejected before the switch, so no case below ever compares against null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Has one case for each of the 45 values in the table, and every case either returns or
      // throws. The table holds only those 45 values, so a positive index never leaves the switch
      // and never reaches the final return.
      switch(localizedLayoutId) {
        case  LAYOUT_AGREEMENTOPERATIONCONTRACTITEMLAYOUT: {
          // Calling equals on the literal rather than on the tag means a tag that is not a String
          // simply compares false instead of throwing. The match is exact and case-sensitive: a
          // tag of "layout/agreement_operation_contract_item_layout_1" fails and falls through to
          // the throw.
          if("layout/agreement_operation_contract_item_layout_0".equals(tag)) {
            // Passes the caller's component and view on unchanged. Whatever setup the binding
            // needs happens in its constructor.
            return new AgreementOperationContractItemLayoutBinding(component, view);
          }
          // A mismatch throws rather than returning null, so the caller can tell a wrongly tagged
          // view apart from a layout this mapper does not handle. The message joins the layout
          // name with the tag object that was received.
          throw new IllegalArgumentException(MessageUtils.concat("The tag for agreement_operation_contract_item_layout is invalid. Received: ", tag));
        }
        case  LAYOUT_AGREEMENTOPERATIONFACILITYITEMLAYOUT: {
          if("layout/agreement_operation_facility_item_layout_0".equals(tag)) {
            return new AgreementOperationFacilityItemLayoutBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for agreement_operation_facility_item_layout is invalid. Received: ", tag));
        }
        case  LAYOUT_AGREEMENTOPERATIONINFOITEMLAYOUT: {
          if("layout/agreement_operation_info_item_layout_0".equals(tag)) {
            return new AgreementOperationInfoItemLayoutBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for agreement_operation_info_item_layout is invalid. Received: ", tag));
        }
        case  LAYOUT_AGREEMENTOPERATIONPLANITEMLAYOUT: {
          if("layout/agreement_operation_plan_item_layout_0".equals(tag)) {
            return new AgreementOperationPlanItemLayoutBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for agreement_operation_plan_item_layout is invalid. Received: ", tag));
        }
        case  LAYOUT_ASSETINFOITEMLAYOUT: {
          if("layout/asset_info_item_layout_0".equals(tag)) {
            return new AssetInfoItemLayoutBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for asset_info_item_layout is invalid. Received: ", tag));
        }
        case  LAYOUT_CUSTOMERLINEMAPMAIN: {
          if("layout/customer_line_map_main_0".equals(tag)) {
            return new CustomerLineMapMainBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for customer_line_map_main is invalid. Received: ", tag));
        }
        // Cases are chosen by the index value alone, so their order in the source does not matter.
        // They follow the numbering from 1 upward only for readability.
        case  LAYOUT_DIALOGSELECTDATESHORTCUTNEW: {
          if("layout/dialog_select_date_shortcut_new_0".equals(tag)) {
            return new DialogSelectDateShortcutNewBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for dialog_select_date_shortcut_new is invalid. Received: ", tag));
        }
        case  LAYOUT_DIALOGTITLEBARINCLUDE: {
          if("layout/dialog_title_bar_include_0".equals(tag)) {
            return new DialogTitleBarIncludeBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for dialog_title_bar_include is invalid. Received: ", tag));
        }
        case  LAYOUT_DIVIDERHEIGHTSMALLSTYLE: {
          if("layout/divider_height_small_style_0".equals(tag)) {
            return new DividerHeightSmallStyleBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for divider_height_small_style is invalid. Received: ", tag));
        }
        case  LAYOUT_DIVIDERWIDTHBIGSTYLE: {
          if("layout/divider_width_big_style_0".equals(tag)) {
            return new DividerWidthBigStyleBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for divider_width_big_style is invalid. Received: ", tag));
        }
        case  LAYOUT_DIVIDERWIDTHSMALLSTYLE: {
          if("layout/divider_width_small_style_0".equals(tag)) {
            return new DividerWidthSmallStyleBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for divider_width_small_style is invalid. Received: ", tag));
        }
        case  LAYOUT_FRAGMENTAGREEMENTOPERATION: {
          if("layout/fragment_agreement_operation_0".equals(tag)) {
            return new FragmentAgreementOperationBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_agreement_operation is invalid. Received: ", tag));
        }
        case  LAYOUT_FRAGMENTASSETDETAIL: {
          if("layout/fragment_asset_detail_0".equals(tag)) {
            return new FragmentAssetDetailBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_asset_detail is invalid. Received: ", tag));
        }
        // Index 14 reaches here only from R.layout.fragment_bfrb. The tag must be
        // "layout/fragment_bfrb_0", and any other tag on that root view throws.
        case  LAYOUT_FRAGMENTBFRB: {
          if("layout/fragment_bfrb_0".equals(tag)) {
            return new FragmentBfrbBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_bfrb is invalid. Received: ", tag));
        }
        case  LAYOUT_FRAGMENTCUSTOMERPROMOTIONCHECKLAYOUT: {
          if("layout/fragment_customer_promotion_check_layout_0".equals(tag)) {
            return new FragmentCustomerPromotionCheckLayoutBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_customer_promotion_check_layout is invalid. Received: ", tag));
        }
        case  LAYOUT_FRAGMENTMYCENTERMAIN: {
          if("layout/fragment_my_center_main_0".equals(tag)) {
            return new FragmentMyCenterMainBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_my_center_main is invalid. Received: ", tag));
        }
        case  LAYOUT_FRAGMENTORDERPRINTINFO: {
          if("layout/fragment_order_print_info_0".equals(tag)) {
            return new FragmentOrderPrintInfoBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_order_print_info is invalid. Received: ", tag));
        }
        case  LAYOUT_FRAGMENTSETMAIN: {
          if("layout/fragment_set_main_0".equals(tag)) {
            return new FragmentSetMainBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_set_main is invalid. Received: ", tag));
        }
        // The four fragment_sfk layouts hold separate indices 19 to 22. Each has its own exact
        // tag, so a view tagged for one of them cannot be bound as another.
        case  LAYOUT_FRAGMENTSFK: {
          if("layout/fragment_sfk_0".equals(tag)) {
            return new FragmentSfkBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_sfk is invalid. Received: ", tag));
        }
        case  LAYOUT_FRAGMENTSFKFK: {
          if("layout/fragment_sfk_fk_0".equals(tag)) {
            return new FragmentSfkFkBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_sfk_fk is invalid. Received: ", tag));
        }
        // The exact comparison stops prefix matches. If index 21 gets a view tagged
        // "layout/fragment_sfk_sk_listitem_0", the test fails even though the tag begins with
        // "layout/fragment_sfk_sk", and an IllegalArgumentException follows.
        case  LAYOUT_FRAGMENTSFKSK: {
          if("layout/fragment_sfk_sk_0".equals(tag)) {
            return new FragmentSfkSkBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_sfk_sk is invalid. Received: ", tag));
        }
        case  LAYOUT_FRAGMENTSFKSKLISTITEM: {
          if("layout/fragment_sfk_sk_listitem_0".equals(tag)) {
            return new FragmentSfkSkListitemBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_sfk_sk_listitem is invalid. Received: ", tag));
        }
        // Worked path: getDataBinder(c, v, R.layout.fragment_splash) gets index 23 from the table,
        // passes the null-tag check if v carries a tag, lands here, and returns a new
        // FragmentSplashBinding only if v's tag equals "layout/fragment_splash_0".
        case  LAYOUT_FRAGMENTSPLASH: {
          if("layout/fragment_splash_0".equals(tag)) {
            return new FragmentSplashBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_splash is invalid. Received: ", tag));
        }
        case  LAYOUT_FRAGMENTSTOCKMANAGE: {
          if("layout/fragment_stock_manage_0".equals(tag)) {
            return new FragmentStockManageBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_stock_manage is invalid. Received: ", tag));
        }
        case  LAYOUT_FRAGMENTSYSTEMINFORMATION: {
          if("layout/fragment_system_information_0".equals(tag)) {
            return new FragmentSystemInformationBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for fragment_system_information is invalid. Received: ", tag));
        }
        case  LAYOUT_LISTITEMAGREEMENTOPERATIONCONTRACTITEM: {
          if("layout/list_item_agreement_operation_contract_item_0".equals(tag)) {
            return new ListItemAgreementOperationContractItemBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_agreement_operation_contract_item is invalid. Received: ", tag));
        }
        case  LAYOUT_LISTITEMAGREEMENTOPERATIONFACILITYITEM: {
          if("layout/list_item_agreement_operation_facility_item_0".equals(tag)) {
            return new ListItemAgreementOperationFacilityItemBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_agreement_operation_facility_item is invalid. Received: ", tag));
        }
        case  LAYOUT_LISTITEMAGREEMENTOPERATIONPLANITEM: {
          if("layout/list_item_agreement_operation_plan_item_0".equals(tag)) {
            return new ListItemAgreementOperationPlanItemBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_agreement_operation_plan_item is invalid. Received: ", tag));
        }
        case  LAYOUT_LISTITEMAGREEMENTOPERATIONPLANITEMCPITEM: {
          if("layout/list_item_agreement_operation_plan_item_cp_item_0".equals(tag)) {
            return new ListItemAgreementOperationPlanItemCpItemBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_agreement_operation_plan_item_cp_item is invalid. Received: ", tag));
        }
        // Index 30 pairs with list_item_agreement_operation_plan_item_item_item. The tag must
        // repeat that full name with the "_0" suffix, and a shortened form such as the plan_item
        // tag does not match.
        case  LAYOUT_LISTITEMAGREEMENTOPERATIONPLANITEMITEMITEM: {
          if("layout/list_item_agreement_operation_plan_item_item_item_0".equals(tag)) {
            return new ListItemAgreementOperationPlanItemItemItemBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_agreement_operation_plan_item_item_item is invalid. Received: ", tag));
        }
        case  LAYOUT_LISTITEMAGREEMENTOPERATIONPLANTOTALITEM: {
          if("layout/list_item_agreement_operation_plan_total_item_0".equals(tag)) {
            return new ListItemAgreementOperationPlanTotalItemBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_agreement_operation_plan_total_item is invalid. Received: ", tag));
        }
        case  LAYOUT_LISTITEMASSETCATEGORY: {
          if("layout/list_item_asset_category_0".equals(tag)) {
            return new ListItemAssetCategoryBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_asset_category is invalid. Received: ", tag));
        }
        case  LAYOUT_LISTITEMASSETCATEGORYTWO: {
          if("layout/list_item_asset_category_two_0".equals(tag)) {
            return new ListItemAssetCategoryTwoBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_asset_category_two is invalid. Received: ", tag));
        }
        case  LAYOUT_LISTITEMNINEGRIDNEW: {
          if("layout/list_item_nine_grid_new_0".equals(tag)) {
            return new ListItemNineGridNewBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_nine_grid_new is invalid. Received: ", tag));
        }
        case  LAYOUT_LISTITEMNINEMOVEGRID: {
          if("layout/list_item_nine_move_grid_0".equals(tag)) {
            return new ListItemNineMoveGridBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_nine_move_grid is invalid. Received: ", tag));
        }
        case  LAYOUT_LISTITEMSELECTAGREEMENTPRODUCT: {
          if("layout/list_item_select_agreement_product_0".equals(tag)) {
            return new ListItemSelectAgreementProductBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_select_agreement_product is invalid. Received: ", tag));
        }
        // Index 37 carries the longest layout name. The tag is still compared in full, character
        // by character, through String.equals.
        case  LAYOUT_LISTITEMSELECTPRODUCTCATEGORYTHREEADDORDERSELECT: {
          if("layout/list_item_select_product_category_three_add_order_select_0".equals(tag)) {
            return new ListItemSelectProductCategoryThreeAddOrderSelectBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for list_item_select_product_category_three_add_order_select is invalid. Received: ", tag));
        }
        case  LAYOUT_LLEMPTYGONE: {
          if("layout/ll_empty_gone_0".equals(tag)) {
            return new LlEmptyGoneBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for ll_empty_gone is invalid. Received: ", tag));
        }
        case  LAYOUT_PRODUCTEDITHORIZONTALINCLUDE: {
          if("layout/product_edit_horizontal_include_0".equals(tag)) {
            return new ProductEditHorizontalIncludeBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for product_edit_horizontal_include is invalid. Received: ", tag));
        }
        case  LAYOUT_VIEWAGREEMENTTITLE: {
          if("layout/view_agreement_title_0".equals(tag)) {
            return new ViewAgreementTitleBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for view_agreement_title is invalid. Received: ", tag));
        }
        case  LAYOUT_VIEWEMPTYIMAGE: {
          if("layout/view_empty_image_0".equals(tag)) {
            return new ViewEmptyImageBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for view_empty_image is invalid. Received: ", tag));
        }
        case  LAYOUT_VIEWHINTMESSAGELAYOUT: {
          if("layout/view_hint_message_layout_0".equals(tag)) {
            return new ViewHintMessageLayoutBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for view_hint_message_layout is invalid. Received: ", tag));
        }
        case  LAYOUT_VIEWLINE: {
          if("layout/view_line_0".equals(tag)) {
            return new ViewLineBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for view_line is invalid. Received: ", tag));
        }
        case  LAYOUT_VIEWSPACE: {
          if("layout/view_space_0".equals(tag)) {
            return new ViewSpaceBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for view_space is invalid. Received: ", tag));
        }
        // The last case handles index 45, the highest value in the table. A new case must be added
        // after it with its own tag string and binding class.
        case  LAYOUT_VIEWSUBSEARCHVOICE: {
          if("layout/viewsub_search_voice_0".equals(tag)) {
            return new ViewsubSearchVoiceBinding(component, view);
          }
          throw new IllegalArgumentException(MessageUtils.concat("The tag for viewsub_search_voice is invalid. Received: ", tag));
        }
      }
    }
    // Reached only when the table lookup gave 0, meaning layoutId is not one of the 45 layouts.
    // Returning null tells the data binding runtime that this mapper has no binding for the id.
    return null;
  }

  /**
   * Handles the case where a layout's binding spans several root views. It returns null or throws,
   * and it never builds a binding.
   */
  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // An empty array returns null before any lookup, so views[0] below never indexes past the end.
    // A null array would fail at views.length with a NullPointerException.
    if(views.length == 0) {
      return null;
    }
    // Uses the same table as the single-view method, so only the 45 listed layouts go on to the
    // tag check.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is read. The other elements of the array are not examined.
      final Object tag = views[0].getTag();
      if(tag == null) {
        // A known layout whose first view has no tag throws here. This is the only effect this
        // method can have apart from returning null.
        throw new RuntimeException("view must have a tag");
      }
    }
    // Every path through this method that does not throw ends here. The result is null for known
    // and unknown layout ids alike, including a known layout whose first view carries a tag.
    return null;
  }

  /**
   * Supplies the other mappers that the data binding runtime should also consult for layouts this
   * one returns null for.
   */
  @Override
  public final List<DataBinderMapper> collectDependencies() {
    // The capacity of 1 matches the single entry added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Creates a new base adapters mapper on every call instead of sharing one instance, so each
    // returned list holds its own object.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
