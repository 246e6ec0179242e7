/*
 * List adapter that shows one row per account name and lets the user delete an account after
 * confirming in a dialog. A confirmed delete first asks Accounts_Helper whether deletion is
 * allowed. If it is, the adapter removes every transaction of that account through
 * Timeline_DataSource and records each removed transaction's objId in shared preferences. It then
 * deletes the account itself and drops the name from the list before refreshing. The list given to
 * the constructor is kept as the same object, so removals here also change the caller's list.
 */
package com.brabetix.trackash.timeline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brabetix.trackash.R;
import com.brabetix.trackash.UserLogin;
import com.brabetix.trackash.database.Accounts_Helper;
import com.brabetix.trackash.database.Timeline;
import com.brabetix.trackash.database.Timeline_DataSource;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.Toast;

public class AccountsAdapter extends BaseAdapter implements
		OnClickListener {

	Context mContext;
	ArrayList<String> accounts;
	Timeline_DataSource dataSource;
	Accounts_Helper helper;

	public AccountsAdapter(Context mContext, ArrayList<String> accounts) {
		this.mContext = mContext;
		this.accounts = accounts;
		dataSource = new Timeline_DataSource(mContext);
		helper = new Accounts_Helper(mContext);

	}

	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call because convertView is never used, so rows are not
		// recycled.
		View accountView = LayoutInflater.from(mContext).inflate(
				R.layout.accountrow, null, false);
		TextView accName = (TextView) accountView.findViewById(R.id.AccName);
		ImageButton delAcc = (ImageButton) accountView
				.findViewById(R.id.deleteAcc);
		// position is captured as final, so the dialog acts on whatever name sits at that index in
		// accounts when Yes is pressed.
		delAcc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("Are you sure you want to delete ?");
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								helper.open();
								// When the helper refuses, nothing is deleted and a toast explains
								// that not every account can be removed; the helper is left open
								// on that path.
								if (helper.delAccPossible()) {

									dataSource.open();
									List<Timeline> allRows = dataSource
											.getTransactionsForAccount(accounts.get(position));
									// Only transactions that deleteTransaction reports as deleted
									// have their objId passed to makePref.
									for (Timeline row : allRows) {
										if (dataSource.deleteTransaction(row
												.getId() + "", row.objId,UserLogin.isNetworkAvailable))
											{
												makePref(row.objId);
												Log.d("making"," delete preference "+UserLogin.isNetworkAvailable);
											}
									}
									dataSource.close();

									// The account is deleted only after its transactions are gone.
									// The in-memory entry is then removed by index, and
									// notifyDataSetChanged redraws the list without it.
									helper.deleteAccount(accounts.get(position));
								accounts.remove(position);
								notifyDataSetChanged();

									helper.close();

								} else {
									Toast.makeText(
											mContext,
											"You can't delete all the available accounts.",
											1000).show();
								}

							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
								dialog.cancel();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}

		});
		accName.setText(accounts.get(position));
		return accountView;
	}

	@Override
	public void onClick(View view) {

	}
	/**
	 * Appends an objId to a comma-separated list stored under "objectIds" in the
	 * "DeletedTransactions" preferences. The default "empty" means no id is stored yet, so the
	 * first id is written alone; storing a and then b gives "a,b". Ids are not checked for
	 * duplicates, and commit writes the change synchronously.
	 */
	public void makePref(String addObjectId){
		SharedPreferences myPrefs= mContext.getSharedPreferences("DeletedTransactions",Context.MODE_PRIVATE);
		String currentList=myPrefs.getString("objectIds", "empty");
		if(currentList.equals("empty")){
			currentList=addObjectId;
		}else{
			currentList+=","+addObjectId;
		}
		SharedPreferences.Editor prefsEditor=myPrefs.edit();
		prefsEditor.putString("objectIds", currentList);
		prefsEditor.commit();
		
	}

}
