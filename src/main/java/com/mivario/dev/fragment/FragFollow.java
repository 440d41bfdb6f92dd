/*
 * A fragment that steps through a list of follow or like candidates fetched for mUserObj from the
 * app's web service, showing one at a time and acting on it. The list is held in three parallel
 * lists indexed by nextIndex, and each entry's flag decides whether it is handled as a user or as
 * a media item. When the stored setting's login_id is 1, details and actions go through Instagram
 * requests; otherwise the stored image link is shown and actions go through WebService. A
 * successful action is reported back to the server, and the fragment's own onSuccess then advances
 * to the next entry. setItem must run before onCreateView, since the first fetch reads
 * mUserObj.user_id.
 */
package com.mivario.dev.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.instagram.InstagramRequest;
import com.android.instagram.InstagramSession;
import com.mivario.dev.R;
import com.mivario.dev.model.SettingObj;
import com.mivario.dev.model.UserObj;
import com.mivario.dev.service.WebService;
import com.mivario.dev.service.WebServiceResponse;
import com.mivario.dev.util.AlertDialogHelper;
import com.mivario.dev.web.ImageViewer;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own WebServiceResponse for the list fetch and the report requests; the follow and
 * like calls in followUserWithOtherApi use separate anonymous listeners.
 */
public class FragFollow extends Fragment implements WebServiceResponse {
	/**
	 * m_aryData, m_aryFlag and m_aryImage are parallel and always the same length, filled together
	 * from one "getfollow5" response; m_aryData holds each entry's followid.
	 */
	private ArrayList<String> m_aryData = new ArrayList<String>();
	/**
	 * A flag equal to "Y" marks the entry as a user; any other value is handled as a media item.
	 */
	private ArrayList<String> m_aryFlag = new ArrayList<String>();
	/**
	 * Image links are read only on the non-Instagram path, in getUserinfoFromNewServer.
	 */
	private ArrayList<String> m_aryImage = new ArrayList<String>();
	/**
	 * Created lazily on first use and then reused, so repeated requests show the same dialog.
	 */
	private ProgressDialog mProgressDialog;
	private SettingObj		mSettingObj;

	private UserObj		mUserObj;

	private TextView mNameView,mFollowingView, mFollowersView, mPostView, mInfoView;
	private ImageView mProfileView, mProfileViewForLike, mBackView;
	private ImageButton mFollowButton, mSkipButton;
	private View mRootView;

	/**
	 * Index of the current candidate in the three lists; reset to 0 when a new list arrives and
	 * raised by skip or by a reported follow, and it may reach the list size, which the
	 * getUserinfo methods treat as the end.
	 */
	private int nextIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view kept from an earlier creation is detached from its old parent before a fresh
		// layout replaces it.
		if (mRootView != null) {
			ViewGroup parent = (ViewGroup) mRootView.getParent();
			if (parent != null)
				parent.removeView(mRootView);
		}
		mRootView = inflater.inflate(R.layout.fragment_follow, container, false);
		initUI();
		initHandler();
		// The fetch starts last because its callbacks write into the views and handlers set up
		// just before.
		getFollowUsers();			
		return mRootView;
	}

	/**
	 * Must be called before the fragment's view is created, because getFollowUsers dereferences
	 * mUserObj.
	 */
	public void setItem(UserObj item) {
		mUserObj = item;
	}
	private void initUI() {
		SharedPreferences preference = getActivity().getSharedPreferences("Setting", Context.MODE_PRIVATE);
		// Settings are parsed from shared preferences only once per instance; a missing
		// "SettingInfo" string leaves mSettingObj null.
		if(mSettingObj == null) {
			String strSettingInfo = preference.getString("SettingInfo", null);
			mSettingObj = strSettingInfo != null ? SettingObj.initWithJSONString(strSettingInfo) : null;
		}
		mNameView = (TextView) mRootView.findViewById(R.id.txtName);
		mFollowingView = (TextView) mRootView.findViewById(R.id.txtFollowing);
		mFollowersView = (TextView) mRootView.findViewById(R.id.txtFollowers);
		mPostView = (TextView) mRootView.findViewById(R.id.txtPosts);
		mInfoView = (TextView) mRootView.findViewById(R.id.txtInfo);
		mProfileView = (ImageView) mRootView.findViewById(R.id.imgProfile);
		mProfileViewForLike = (ImageView) mRootView.findViewById(R.id.imgProfileForLike);
		mProfileViewForLike.setVisibility(View.GONE);
		mFollowButton = (ImageButton) mRootView.findViewById(R.id.btnFollow);
		// The follow button stays disabled until a candidate has been displayed.
		mFollowButton.setEnabled(false);
		mBackView = (ImageView) mRootView.findViewById(R.id.iv_back);
		mBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		mSkipButton = (ImageButton) mRootView.findViewById(R.id.btnSkip);
		mSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping moves to the next entry without reporting anything to the server.
				nextIndex++;
				if (mSettingObj.login_id == 1) {
					getUserinfoFromInstagram();
				} else {
					getUserinfoFromNewServer();
				}
			}
		});
		// Start in the empty state until the list arrives.
		setUiEmptyIfnoData();
	}
	private void initHandler() {
		mFollowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAPI();
			}
		});
	}
	/**
	 * Same login_id switch as elsewhere: 1 routes the action through Instagram, anything else
	 * through WebService.
	 */
	private void setAPI() {
		if (mSettingObj.login_id == 1) {
			followUser();
		} else {
			followUserWithOtherApi();
		}
	}
	private void getFollowUsers() {	
		// The reply comes back to this fragment's onSuccess with action "getfollow5".
		new WebService(getActivity(), this).requestGetFollowUsers(mUserObj.user_id);		
	}

	private void getUserinfoFromNewServer(){
		// On this path nothing is fetched per candidate; only the stored image link is shown.
		if(nextIndex < m_aryData.size()){

			String userImage = m_aryImage.get(nextIndex);
			setUIWithNewApi(userImage);
		}else{
			setUiEmptyIfnoData();
			Toast.makeText(getActivity(), "You have followed everyone. Try again later", Toast.LENGTH_SHORT).show();
		}
	}

	private void getUserinfoFromInstagram() {
		// Past the end of the list the view is cleared and the user is told everything has been
		// followed.
		if(nextIndex < m_aryData.size()){

			String followid = m_aryData.get(nextIndex);
			String isUser = m_aryFlag.get(nextIndex);

			if(mProgressDialog == null) {
				mProgressDialog = AlertDialogHelper.loadingProgressDialog(getActivity());
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setMessage("please wait...");
			}
			mProgressDialog.show();
			InstagramSession session = new InstagramSession(getActivity());
			InstagramRequest request = new InstagramRequest(session.getAccessToken());
			String url;
			// For followid "123", a "Y" flag requests "/users/123/" and any other flag requests
			// "/media/123".
			if(isUser.equals("Y")){
				url = String.format("/users/%s/", followid);
			}else{
				url = String.format("/media/%s", followid);
			}
			request.createRequest("GET", url, null, new InstagramRequest.InstagramRequestListener() {
				@Override
				public void onSuccess(String result) {
					mProgressDialog.dismiss();
					try {
						JSONObject jObject = (JSONObject)new JSONTokener(result).nextValue();
						// The response's meta.code is compared as the string "200"; any other code
						// shows a permission message, and a parse failure is ignored after the
						// dialog has closed.
						if(jObject.getJSONObject("meta").optString("code").equals("200")) {
							JSONObject jData = jObject.getJSONObject("data");
							setUI(jData);
						}else{
							Toast.makeText(getActivity(), "Your permission is invalid!", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
					}
				}
				@Override
				public void onError(String error) {
					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
					// After a request error the candidate view is cleared and the follow button
					// disabled, while nextIndex stays where it is.
					setUiEmptyIfnoData();
				}
			});

		}else{
			setUiEmptyIfnoData();
			Toast.makeText(getActivity(), "You have followed everyone. Try again later", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Counter labels keep their caption text after a leading newline so the layout keeps its shape
	 * with no data.
	 */
	private void setUiEmptyIfnoData(){
		mProfileView.setImageBitmap(null);
		mProfileViewForLike.setImageBitmap(null);
		mNameView.setText(""); 
		mFollowingView.setText("\nFollowing"); 
		mFollowersView.setText("\nFollower");
		mPostView.setText("\nPost");
		mInfoView.setText("");
		mFollowButton.setEnabled(false);
	}

	/**
	 * Chooses the user layout for a "Y" flag and the media layout otherwise; no counts or names
	 * are available here, so only the image and the captions are set.
	 */
	private void setUIWithNewApi(String imageLink){
		mFollowButton.setEnabled(true);
		if(m_aryFlag.get(nextIndex).equals("Y")){
			mFollowButton.setImageResource(R.drawable.follow_more);
			mFollowingView.setVisibility(View.VISIBLE);	
			mFollowersView.setVisibility(View.VISIBLE);
			mPostView.setVisibility(View.VISIBLE);
			mProfileView.setImageBitmap(null);
			mProfileView.setVisibility(View.VISIBLE);
			mProfileViewForLike.setVisibility(View.GONE);

			// The check reads the view's drawable right after the load call; if none is set at
			// that moment, a network error is shown and following is disabled.
			ImageViewer.showImageWithURL(mProfileView, imageLink);

			if(mProfileView.getDrawable() == null){
				Toast.makeText(getActivity(), "Networking Error", Toast.LENGTH_SHORT).show();
				mFollowButton.setEnabled(false);
			}
			mNameView.setText(""); 
			mFollowingView.setText("\nFollowings"); 
			mFollowersView.setText("\nFollowers");
			mPostView.setText("\nPosts");
			mInfoView.setText("");
		}else{
			mFollowButton.setImageResource(R.drawable.like_btn);
			mFollowingView.setVisibility(View.INVISIBLE);	
			mFollowersView.setVisibility(View.INVISIBLE);
			mProfileView.setImageBitmap(null);
			mProfileView.setVisibility(View.GONE);
			mProfileViewForLike.setVisibility(View.VISIBLE);			
			ImageViewer.showImageWithURL(mProfileViewForLike, imageLink);

			if(mProfileViewForLike.getDrawable() == null){
				Toast.makeText(getActivity(), "Networking Error", Toast.LENGTH_SHORT).show();
				mFollowButton.setEnabled(false);
			}
			mNameView.setText(""); 
			// The posts label is given text but then hidden in the media layout.
			mPostView.setText("\nPosts");
			mPostView.setVisibility(View.INVISIBLE);
			mInfoView.setText("");
		}
	}

	/**
	 * Fills the view from the Instagram data object; for a user, counts.follows of 10 becomes
	 * "10\nFollowings", and for media the thumbnail URL, owner name, like count and caption are
	 * used.
	 */
	private void setUI(JSONObject jData){
		mFollowButton.setEnabled(true);
		if(m_aryFlag.get(nextIndex).equals("Y")){
			mFollowButton.setImageResource(R.drawable.follow_more);
			mFollowingView.setVisibility(View.VISIBLE);	
			mFollowersView.setVisibility(View.VISIBLE);
			mPostView.setVisibility(View.VISIBLE);
			mProfileView.setImageBitmap(null);
			mProfileView.setVisibility(View.VISIBLE);
			mProfileViewForLike.setVisibility(View.GONE);
			ImageViewer.showImageWithURL(mProfileView, jData.optString("profile_picture"));
			mNameView.setText(jData.optString("username")); 
			mFollowingView.setText(jData.optJSONObject("counts").optString("follows")+"\nFollowings"); 
			mFollowersView.setText(jData.optJSONObject("counts").optString("followed_by") + "\nFollowers");
			mPostView.setText(jData.optJSONObject("counts").optString("media") + "\nPosts");
			mInfoView.setText(jData.optString("bio"));
		}else{
			mFollowButton.setImageResource(R.drawable.like_btn);
			mFollowingView.setVisibility(View.INVISIBLE);	
			mFollowersView.setVisibility(View.INVISIBLE);
			mProfileView.setImageBitmap(null);
			mProfileView.setVisibility(View.GONE);
			mProfileViewForLike.setVisibility(View.VISIBLE);			
			ImageViewer.showImageWithURL(mProfileViewForLike, jData.optJSONObject("images").optJSONObject("thumbnail").optString("url"));
			mNameView.setText(jData.optJSONObject("user").optString("username")); 
			mPostView.setText(jData.optJSONObject("likes").optString("count")+"\nLikes");
			mPostView.setVisibility(View.INVISIBLE);
			// A null caption yields empty text, because optJSONObject would return null here.
			mInfoView.setText(jData.isNull("caption") ? "" : jData.optJSONObject("caption").optString("text"));
		}
	}

	/**
	 * Posts a follow or like for the current entry and, on meta.code "200", reports it to the
	 * server through setFollowUs.
	 */
	private void followUser() {
		String followid = m_aryData.get(nextIndex);
		String isUser = m_aryFlag.get(nextIndex);
		mProgressDialog.show();
		InstagramSession session = new InstagramSession(getActivity());
		InstagramRequest request = new InstagramRequest(session.getAccessToken());
		String url;
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// For id "42", a "Y" flag posts action=follow to "/users/42/relationship"; otherwise it
		// posts action=like to "/media/42/likes".
		if(isUser.equals("Y")){
			url = String.format("/users/%s/relationship", followid);
			postParams.add(new BasicNameValuePair("action", "follow"));
		}else{
			url = String.format("/media/%s/likes", followid);
			postParams.add(new BasicNameValuePair("action", "like"));
		}
		request.createRequest("POST", url, postParams, new InstagramRequest.InstagramRequestListener()  {
			@Override
			public void onSuccess(String result) {
				mProgressDialog.dismiss();
				try {
					JSONObject jObject = (JSONObject)new JSONTokener(result).nextValue();
					if(jObject.getJSONObject("meta").optString("code").equals("200")) {						
						setFollowUs();	
					}else{
						Toast.makeText(getActivity(), "Your permission is invalid!", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {

				}
			}
			@Override
			public void onError(String error) {
				mProgressDialog.dismiss();
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();				
			}
		});
	}

	/**
	 * Users are accepted when the reply's status is "ok", media when meta.code is "200"; both
	 * outcomes then go through setFollowUs.
	 */
	private void followUserWithOtherApi(){
		String followid = m_aryData.get(nextIndex);
		String isUser = m_aryFlag.get(nextIndex);

		if(mProgressDialog == null) {
			mProgressDialog = AlertDialogHelper.loadingProgressDialog(getActivity());
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("please wait...");
		}
		mProgressDialog.show();
		if(isUser.equals("Y")){
			WebService service = new WebService(getActivity(), new WebServiceResponse() {					
				@Override
				public void onSuccess(String response, String action) {
					mProgressDialog.dismiss();
					try {
						JSONObject jObject = (JSONObject)new JSONTokener(response).nextValue();
						if(jObject.getString("status").equals("ok")) {
							setFollowUs();
						}else{
							Toast.makeText(getActivity(), "Your permission is invalid!", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
					}
				}

				@Override
				public void onFailure(String errorMsg) {
					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();				
				}
			});
			service.requestFollow(followid);
		}else{	
			WebService service = new WebService(getActivity(), new WebServiceResponse() {					
				@Override
				public void onSuccess(String response, String action) {
					mProgressDialog.dismiss();
					try {
						JSONObject jObject = (JSONObject)new JSONTokener(response).nextValue();
						if(jObject.getJSONObject("meta").optString("code").equals("200")) {
							setFollowUs();
						}else{
							Toast.makeText(getActivity(), "Your permission is invalid!", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
					}
				}

				@Override
				public void onFailure(String errorMsg) {
					mProgressDialog.dismiss();
					Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();				
				}
			});
			service.requestLike(followid);
		}
	}

	/**
	 * Sends the user's id, the followid and the flag to the server; the "follow5" branch of
	 * onSuccess is what advances to the next candidate.
	 */
	private void setFollowUs() {
		String followid = m_aryData.get(nextIndex);
		String followuser = m_aryFlag.get(nextIndex);
		new WebService(getActivity(), this).requestGetFollowUserOnServer(mUserObj.user_id, followid, followuser);	
	}

	@Override
	public void onSuccess(String response, String action) {
		// An empty "list" array leaves the current lists, index and view untouched, and JSON
		// errors are ignored.
		if(action.equals("getfollow5")) {
			try {
				JSONArray data = new JSONObject(response).getJSONArray("list");    			
				if(data.length() != 0) {    				
					m_aryData.clear();
					m_aryFlag.clear();
					m_aryImage.clear();
					// Restart at the first entry of the new list.
					nextIndex = 0;
					for(int i = 0; i < data.length(); i++) { 
						m_aryData.add(data.getJSONObject(i).optString("followid"));
						m_aryFlag.add(data.getJSONObject(i).optString("followuser"));
						m_aryImage.add(data.getJSONObject(i).optString("image_link"));
					}
					if (mSettingObj.login_id == 1) {
						getUserinfoFromInstagram();			
					} else {
						getUserinfoFromNewServer();
					}
				}
			} catch (JSONException e) {
			}
		} else if(action.equals("follow5")) { 
			// The reward message depends on the flag, 4 coins for a user and 2 for a media item,
			// and it is shown before the index moves on.
			if(m_aryFlag.get(nextIndex).equals("Y")){
				Toast.makeText(getActivity(), "Mob! You earned +4 Coins!", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(getActivity(), "Mob! You earned +2 Coins!", Toast.LENGTH_LONG).show();
			}
			nextIndex++;
			if (mSettingObj.login_id == 1) {
				getUserinfoFromInstagram();
			} else {
				getUserinfoFromNewServer();
			}
		}
	}

	/**
	 * Failures only show the message; the displayed candidate and nextIndex are left as they were.
	 */
	@Override
	public void onFailure(String errorMsg) {
		Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
	}
}
