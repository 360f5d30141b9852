/*
 * Shows a paged feed of ideas from Firebase Realtime Database in three tabs, Explore, Best and
 * Mine, where users can like, comment on, edit, delete and create ideas. Each fetch method builds
 * a query from the cursor fields and hands it to the shared ideasListener. That listener appends
 * the page to the list the adapter also holds and moves the cursor forward. Switching tabs,
 * pull-to-refresh and onResume reset the cursor and the list before fetching; endless scrolling
 * fetches the next page without a reset. IdeaViewHolder binds one row and keeps like state and
 * like counts in step with the database.
 */
package zendevik.bestidea.activities;

import zendevik.bestidea.ResourceIds;
import zendevik.bestidea.activities.scroll.EndlessScrollListener;
import zendevik.bestidea.model.Idea;
import zendevik.bestidea.model.Like;
import zendevik.bestidea.util.FormatUtils;
import zendevik.bestidea.util.IdeaTab;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * getCurrentUserId and getDisplayName are inherited from BaseAuthActivity. The static accessors
 * below let the nested holder and the listener classes reach the private feed state.
 */
public final class IdeasActivity extends BaseAuthActivity {
  /**
   * Number of ideas asked for per page by Explore and Best. Mine has no limit.
   */
  private final int pageSize;
  private DatabaseReference databaseReference;
  private FirebaseAnalytics firebaseAnalytics;
  private LinearLayoutManager linearLayoutManager;
  private IdeaAdapter adapter;
  /**
   * The current tab. It decides which fetch runs on refresh, on onResume and on endless scroll. It
   * starts as Explore and is kept across pauses.
   */
  private IdeaTab sortMode;
  /**
   * The one list shown on screen. The adapter holds this same object, so every change here must be
   * followed by a notify call on the adapter.
   */
  private List<Idea> ideas;
  /**
   * Cursor for the next Explore or Best page: the key of the first child in the last page's
   * ascending result. Null means the next fetch starts from the top.
   */
  private String lastKey;
  /**
   * Like count of the same idea as lastKey. Only fetchBest reads it, and null makes it load the
   * first page.
   */
  private Double lastLikes;
  /**
   * One listener serves all three fetch methods. It appends to ideas without checking which tab is
   * active.
   */
  private final ValueEventListener ideasListener;
  /**
   * When true, bind shows the edit and delete buttons on ideas by other authors too.
   */
  private boolean admin;
  /**
   * Maps view ids to the views found by findCachedViewById. It is created on first use.
   */
  private HashMap viewCache;

  public IdeasActivity() {
    this.pageSize = 5;
    this.sortMode = IdeaTab.Explore;
    this.ideas = (List)(new ArrayList());
    // Runs once per query result. It collects the children, drops the cursor item, reverses the
    // rest, appends them and moves the cursor.
    this.ideasListener = new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        List newIdeas = (List)(new ArrayList());
        LottieAnimationView emptyState = (LottieAnimationView)IdeasActivity.this.findCachedViewById(ResourceIds.Id.emptyState);
        // The empty-state views are hidden first. They are shown again below only if the list is
        // still empty after the new page is appended.
        emptyState.setVisibility(View.INVISIBLE);
        TextView emptyStateText = (TextView)IdeasActivity.this.findCachedViewById(ResourceIds.Id.emptyStateText);
        emptyStateText.setVisibility(View.INVISIBLE);
        // These locals collect the new cursor. The fields are written only after the loop, so the
        // skip test inside the loop compares against the previous page's cursor.
        String lastKey = "";
        Double lastLikes = (Double)null;
        int k = 0;
        // Children come in the query's ascending order. The first one read is the oldest key for
        // Explore and the lowest-ranked entry for Best.
        Iterator childIterator = dataSnapshot.getChildren().iterator();
        while(childIterator.hasNext()) {
          DataSnapshot data = (DataSnapshot)childIterator.next();
          String previousKey = IdeasActivity.getLastKey(IdeasActivity.this);
          // The item that bounded the previous page is returned again; skip it
          if(!(previousKey == null ? data.getKey() == null : previousKey.equals(data.getKey()))) {
            // A child whose value maps to no Idea is left out and doesn't count towards k.
            Idea idea = data.getValue(Idea.class);
            if(idea != null) {
              if(idea != null) {
                String key = data.getKey();
                // The key comes from the snapshot so that edit, delete, likes and comments can
                // address this idea.
                idea.setKey(key);
                // Newest items first
                newIdeas.add(0, idea);
                // Example with page size 5 and keys k1..k9: the first Explore page returns k5..k9.
                // k5 is read first, so it becomes lastKey, and add(0) turns the page into k9..k5.
                // The next query ends at k5 and returns k1..k5; k5 is skipped, which leaves four
                // new ideas.
                if(k == 0) {
                  lastKey = data.getKey();

                  // Best pages are bounded by this like count and lastKey together, so it is
                  // taken from the same item as lastKey.
                  lastLikes = (Double)Double.valueOf((double)idea.getLikesNumber());
                }
                ++k;
              }
            }
          }
        }

        // The size is taken before addAll so the adapter call gets the start and the number
        // added. For example, 5 shown and 4 added gives (5, 4).
        int previousSize = IdeasActivity.getIdeas(IdeasActivity.this).size();
        // The cursor moves only now, after every child has been compared with the old one.
        IdeasActivity.setLastKey(IdeasActivity.this, lastKey);
        IdeasActivity.setLastLikes(IdeasActivity.this, lastLikes);
        IdeasActivity.getIdeas(IdeasActivity.this).addAll((Collection)newIdeas);
        IdeasActivity.getAdapter(IdeasActivity.this).notifyItemRangeInserted(previousSize, IdeasActivity.getIdeas(IdeasActivity.this).size() - previousSize);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)IdeasActivity.this.findCachedViewById(ResourceIds.Id.swipeRefreshLayout);
        // Stops the spinner that the fetch method turned on.
        swipeRefreshLayout.setRefreshing(false);
        if(IdeasActivity.getIdeas(IdeasActivity.this).size() == 0) {
          emptyState = (LottieAnimationView)IdeasActivity.this.findCachedViewById(ResourceIds.Id.emptyState);
          emptyState.setVisibility(View.VISIBLE);
          emptyStateText = (TextView)IdeasActivity.this.findCachedViewById(ResourceIds.Id.emptyStateText);
          emptyStateText.setVisibility(View.VISIBLE);
        }

        BottomNavigationView bottomNavigation = (BottomNavigationView)IdeasActivity.this.findCachedViewById(ResourceIds.Id.bottomNavigation);
        // The fetch method disabled the tabs, and they come back only once the page has been
        // appended. Because the listener is shared, a page from an older query could otherwise
        // land in a newly chosen tab.
        bottomNavigation.getMenu().setGroupEnabled(zendevik.bestidea.R.id.navigation_menu_group, true);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        IdeasActivity context = IdeasActivity.this;
        // A failed query leaves the cursor and the list unchanged, so the next scroll or refresh
        // retries from the same point.
        String message = IdeasActivity.this.getString(zendevik.bestidea.R.string.error_fetch_ideas);
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        // As after a page, the spinner stops and the tabs work again.
        ((SwipeRefreshLayout)IdeasActivity.this.findCachedViewById(ResourceIds.Id.swipeRefreshLayout)).setRefreshing(false);
        ((BottomNavigationView)IdeasActivity.this.findCachedViewById(ResourceIds.Id.bottomNavigation)).getMenu().setGroupEnabled(zendevik.bestidea.R.id.navigation_menu_group, true);
      }
    };
  }

  /**
   * These static accessors and load methods let nested and outside classes read and write private
   * state. None of them checks its arguments.
   */
  public static final void setSortMode(IdeasActivity activity, IdeaTab sortMode) {
    activity.sortMode = sortMode;
  }

  public static final void setLastLikes(IdeasActivity activity, Double lastLikes) {
    activity.lastLikes = lastLikes;
  }

  public static final void setLastKey(IdeasActivity activity, String lastKey) {
    activity.lastKey = lastKey;
  }

  public static final boolean isAdmin(IdeasActivity activity) {
    return activity.admin;
  }

  public static final FirebaseAnalytics getFirebaseAnalytics(IdeasActivity activity) {
    FirebaseAnalytics analytics = activity.firebaseAnalytics;
    return analytics;
  }

  public static final IdeaAdapter getAdapter(IdeasActivity activity) {
    IdeaAdapter ideaAdapter = activity.adapter;
    return ideaAdapter;
  }

  public static final DatabaseReference getDatabaseReference(IdeasActivity activity) {
    DatabaseReference reference = activity.databaseReference;
    return reference;
  }

  public static final IdeaTab getSortMode(IdeasActivity activity) {
    return activity.sortMode;
  }

  public static final void loadExplore(IdeasActivity activity) {
    activity.fetchExplore();
  }

  public static final void loadBest(IdeasActivity activity) {
    activity.fetchBest();
  }

  public static final String getLastKey(IdeasActivity activity) {
    return activity.lastKey;
  }

  public static final List getIdeas(IdeasActivity activity) {
    return activity.ideas;
  }

  public static final void loadMine(IdeasActivity activity) {
    activity.fetchMine();
  }

  /**
   * Shows a yes/no dialog built with Anko's alert. Yes shows a farewell toast, logs
   * bestidea_logout, signs out of Firebase Auth and the Facebook login manager, then finishes this
   * activity. No runs LogoutCancelHandler, which does nothing.
   */
  private final void confirmLogout() {
    String message = this.getString(zendevik.bestidea.R.string.logout_confirmation_msg);
    // Called by alert with the dialog builder; it sets the title and both buttons.
    final class LogoutDialog extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
      LogoutDialog() {
        super(1);
      }

      @Override
      public Object invoke(Object builder) {
        this.configure((org.jetbrains.anko.AlertBuilder)builder);
        return kotlin.Unit.INSTANCE;
      }

      public final void configure(org.jetbrains.anko.AlertBuilder<? extends DialogInterface> builder) {
        String title = IdeasActivity.this.getString(zendevik.bestidea.R.string.logout_confirmation_title);
        builder.setTitle(title);
        final class LogoutConfirmListener extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
          LogoutConfirmListener() {
            super(1);
          }

          @Override
          public Object invoke(Object dialog) {
            this.onConfirm((DialogInterface)dialog);
            return kotlin.Unit.INSTANCE;
          }

          public final void onConfirm(DialogInterface dialog) {
            IdeasActivity context = IdeasActivity.this;
            String farewell = IdeasActivity.this.getString(zendevik.bestidea.R.string.see_you_later_msg);
            Toast toast = Toast.makeText(context, farewell, Toast.LENGTH_SHORT);
            toast.show();
            IdeasActivity.getFirebaseAnalytics(IdeasActivity.this).logEvent("bestidea_logout", new Bundle());
            FirebaseAuth.getInstance().signOut();
            com.facebook.login.LoginManager.getInstance().logOut();
            IdeasActivity.this.finish();
          }
        }
        builder.positiveButton(android.R.string.yes, new LogoutConfirmListener());
        builder.negativeButton(android.R.string.no, LogoutCancelHandler.INSTANCE);
      }
    }
    // alert only builds the dialog; show is what puts it on screen.
    org.jetbrains.anko.AndroidDialogsKt.alert(this, message, null, new LogoutDialog()).show();
  }

  /**
   * Passes this activity to b_2, then a b_3 built from 3 and 5, then a callback, and finally calls
   * b_2.b with the activity. The callback's a, b and c each log one bestidea_rate event, with
   * bestidea_result set to Yes, No or Cancel.
   */
  private final void setupRateDialog() {
    com.a.a.b_2.a((Context)this);
    com.a.a.b_2.b_3 condition = new com.a.a.b_2.b_3(3, 5);
    com.a.a.b_2.a(condition);
    com.a.a.b_2.a((com.a.a.b_2.a_2)(new com.a.a.b_2.a_2() {
      @Override
      public void a() {
        Bundle bundle = new Bundle();
        bundle.putString("bestidea_result", "Yes");
        IdeasActivity.getFirebaseAnalytics(IdeasActivity.this).logEvent("bestidea_rate", bundle);
      }

      @Override
      public void b() {
        Bundle bundle = new Bundle();
        bundle.putString("bestidea_result", "No");
        IdeasActivity.getFirebaseAnalytics(IdeasActivity.this).logEvent("bestidea_rate", bundle);
      }

      @Override
      public void c() {
        Bundle bundle = new Bundle();
        bundle.putString("bestidea_result", "Cancel");
        IdeasActivity.getFirebaseAnalytics(IdeasActivity.this).logEvent("bestidea_rate", bundle);
      }
    }));
    com.a.a.b_2.b((Context)this);
  }

  /**
   * Loads the next Explore page ordered by key. The first page uses limitToLast(5) and gets the
   * five newest keys. Later pages add endAt(lastKey), so the five keys up to and including the
   * cursor come back. The listener then drops the cursor itself, so each later page adds at most
   * four ideas.
   */
  private final void fetchExplore() {
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)this.findCachedViewById(ResourceIds.Id.swipeRefreshLayout);
    // The spinner stays on and the tabs stay off until ideasListener runs. This prevents a tab
    // switch from starting a second query whose page would be appended to the same list.
    swipeRefreshLayout.setRefreshing(true);
    BottomNavigationView bottomNavigation = (BottomNavigationView)this.findCachedViewById(ResourceIds.Id.bottomNavigation);
    bottomNavigation.getMenu().setGroupEnabled(zendevik.bestidea.R.id.navigation_menu_group, false);
    Query query;
    if(this.lastKey == null) {
      query = this.databaseReference.child("ideas").orderByKey().limitToLast(this.pageSize);
    } else {
      query = this.databaseReference.child("ideas").orderByKey().limitToLast(this.pageSize).endAt(this.lastKey);
    }

    query.addListenerForSingleValueEvent(this.ideasListener);
  }

  /**
   * Loads the next Best page with a query on the likesNumber field. Here the page ends at the
   * cursor idea itself, lastLikes with lastKey, so ideas that tie on likes are not repeated.
   */
  private final void fetchBest() {
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)this.findCachedViewById(ResourceIds.Id.swipeRefreshLayout);
    swipeRefreshLayout.setRefreshing(true);
    BottomNavigationView bottomNavigation = (BottomNavigationView)this.findCachedViewById(ResourceIds.Id.bottomNavigation);
    bottomNavigation.getMenu().setGroupEnabled(zendevik.bestidea.R.id.navigation_menu_group, false);
    Query query;
    if(this.lastLikes == null) {
      // First page: the five ideas with the most likes. They arrive lowest first, and the listener
      // reverses them.
      query = this.databaseReference.child("ideas").orderByChild("likesNumber").limitToLast(this.pageSize);
    } else {
      // Example: with cursor likes 7 and key kX, endAt(7, kX) returns the five entries ranked at
      // or below (7, kX), with ties on 7 ordered by key. kX itself is the repeat that the listener
      // skips.
      query = this.databaseReference.child("ideas").orderByChild("likesNumber").limitToLast(this.pageSize).endAt(this.lastLikes.doubleValue(), this.lastKey);
    }

    query.addListenerForSingleValueEvent(this.ideasListener);
  }

  /**
   * Loads every idea whose authorUid equals the current user id in one query with no page size.
   * Endless scrolling therefore has no case for this tab.
   */
  private final void fetchMine() {
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)this.findCachedViewById(ResourceIds.Id.swipeRefreshLayout);
    swipeRefreshLayout.setRefreshing(true);
    BottomNavigationView bottomNavigation = (BottomNavigationView)this.findCachedViewById(ResourceIds.Id.bottomNavigation);
    bottomNavigation.getMenu().setGroupEnabled(zendevik.bestidea.R.id.navigation_menu_group, false);
    this.databaseReference.child("ideas").orderByChild("authorUid").equalTo(this.getCurrentUserId()).addListenerForSingleValueEvent(this.ideasListener);
  }

  @Override
  public View findCachedViewById(int id) {
    if(this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View)this.viewCache.get(id);
    if(view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }

  /**
   * Starts CreateIdeaActivity with ideaId in the IDEA_ID extra: null from the FAB for a new idea,
   * the idea's key from the edit button. It needs firebaseAnalytics, which onCreate sets.
   */
  public final void openCreateIdea(String ideaId) {
    FirebaseAnalytics analytics = this.firebaseAnalytics;

    analytics.logEvent("bestidea_start_create", new Bundle());
    Intent intent = new Intent((Context)this, CreateIdeaActivity.class);
    intent.putExtra("IDEA_ID", ideaId);
    // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity
    // from the application context rather than from this activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.getApplicationContext().startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(zendevik.bestidea.R.layout.activity_ideas);
    this.setSupportActionBar((Toolbar)this.findCachedViewById(ResourceIds.Id.toolbar));
    // The same layout manager goes both to the RecyclerView and to EndlessScrollListener's
    // constructor.
    this.linearLayoutManager = new LinearLayoutManager((Context)this);
    RecyclerView recyclerView = (RecyclerView)this.findCachedViewById(ResourceIds.Id.recyclerView);
    LinearLayoutManager layoutManager = this.linearLayoutManager;

    recyclerView.setLayoutManager(layoutManager);
    List<Idea> currentIdeas = this.ideas;
    // The adapter gets the activity's own list object, so appends in ideasListener show up once
    // the adapter is notified.
    this.adapter = new IdeaAdapter(this, currentIdeas);
    recyclerView = (RecyclerView)this.findCachedViewById(ResourceIds.Id.recyclerView);
    IdeaAdapter ideaAdapter = this.adapter;

    recyclerView.setAdapter(ideaAdapter);
    recyclerView = (RecyclerView)this.findCachedViewById(ResourceIds.Id.recyclerView);
    layoutManager = this.linearLayoutManager;

    // Fetches the next page when EndlessScrollListener calls onLoadMore. page and totalItemsCount
    // are not used; the cursor fields decide what comes next. Mine has no case because fetchMine
    // already loads everything.
    recyclerView.addOnScrollListener((RecyclerView.OnScrollListener)(new EndlessScrollListener(layoutManager) {
      @Override
      public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        switch(IdeasActivity.getSortMode(IdeasActivity.this)) {
        case Best:
          IdeasActivity.loadBest(IdeasActivity.this);
          break;
        case Explore:
          IdeasActivity.loadExplore(IdeasActivity.this);
        }

      }
    }));
    ((RecyclerView)this.findCachedViewById(ResourceIds.Id.recyclerView)).addOnScrollListener((RecyclerView.OnScrollListener)(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        ViewPropertyAnimator animator;
        float translation;
        // Hide the FAB and slide the bottom navigation away while scrolling down
        if(dy > 0) {
          ((FloatingActionButton)IdeasActivity.this.findCachedViewById(ResourceIds.Id.fab)).hide();
          ((BottomNavigationView)IdeasActivity.this.findCachedViewById(ResourceIds.Id.bottomNavigation)).clearAnimation();
          animator = ((BottomNavigationView)IdeasActivity.this.findCachedViewById(ResourceIds.Id.bottomNavigation)).animate();
          BottomNavigationView bottomNavigation = (BottomNavigationView)IdeasActivity.this.findCachedViewById(ResourceIds.Id.bottomNavigation);
          // A translationY equal to the bar's height moves it down by its whole height; for
          // example, a 168 px bar moves 168 px. The else branch sets 0 to bring it back.
          translation = (float)bottomNavigation.getHeight();
          animator.translationY(translation);
        } else {
          ((FloatingActionButton)IdeasActivity.this.findCachedViewById(ResourceIds.Id.fab)).show();
          ((BottomNavigationView)IdeasActivity.this.findCachedViewById(ResourceIds.Id.bottomNavigation)).clearAnimation();
          animator = ((BottomNavigationView)IdeasActivity.this.findCachedViewById(ResourceIds.Id.bottomNavigation)).animate();
          translation = 0.0F;
          animator.translationY(translation);
        }

      }
    }));
    ((SwipeRefreshLayout)this.findCachedViewById(ResourceIds.Id.swipeRefreshLayout)).setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener)(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public final void onRefresh() {
        // Pull-to-refresh restarts the current tab. Cursors are cleared, the list is emptied and
        // the adapter is told before page one is fetched, so old rows don't stay next to new ones.
        IdeasActivity.setLastKey(IdeasActivity.this, (String)null);
        IdeasActivity.setLastLikes(IdeasActivity.this, (Double)null);
        IdeasActivity.getIdeas(IdeasActivity.this).clear();
        IdeasActivity.getAdapter(IdeasActivity.this).notifyDataSetChanged();
        switch(IdeasActivity.getSortMode(IdeasActivity.this)) {
        case Best:
          IdeasActivity.loadBest(IdeasActivity.this);
          break;
        case Explore:
          IdeasActivity.loadExplore(IdeasActivity.this);
          break;
        case Mine:
          IdeasActivity.loadMine(IdeasActivity.this);
          break;
        }

      }
    }));
    ((FloatingActionButton)this.findCachedViewById(ResourceIds.Id.fab)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        IdeasActivity.this.openCreateIdea((String)null);
      }
    }));
    ((BottomNavigationView)this.findCachedViewById(ResourceIds.Id.bottomNavigation)).setOnNavigationItemSelectedListener((BottomNavigationView.OnNavigationItemSelectedListener)(new BottomNavigationView.OnNavigationItemSelectedListener() {
      @Override
      public final boolean onNavigationItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case zendevik.bestidea.R.id.action_best:
          IdeasActivity.getFirebaseAnalytics(IdeasActivity.this).logEvent("bestidea_browse_best", new Bundle());
          IdeasActivity.setSortMode(IdeasActivity.this, IdeaTab.Best);
          IdeasActivity.setLastKey(IdeasActivity.this, (String)null);
          IdeasActivity.setLastLikes(IdeasActivity.this, (Double)null);
          IdeasActivity.getIdeas(IdeasActivity.this).clear();
          IdeasActivity.getAdapter(IdeasActivity.this).notifyDataSetChanged();
          IdeasActivity.loadBest(IdeasActivity.this);
          break;
        case zendevik.bestidea.R.id.action_explore:
          IdeasActivity.getFirebaseAnalytics(IdeasActivity.this).logEvent("bestidea_browse_explore", new Bundle());
          IdeasActivity.setSortMode(IdeasActivity.this, IdeaTab.Explore);
          IdeasActivity.setLastKey(IdeasActivity.this, (String)null);
          IdeasActivity.setLastLikes(IdeasActivity.this, (Double)null);
          IdeasActivity.getIdeas(IdeasActivity.this).clear();
          IdeasActivity.getAdapter(IdeasActivity.this).notifyDataSetChanged();
          IdeasActivity.loadExplore(IdeasActivity.this);
          break;
        case zendevik.bestidea.R.id.action_mine:
          IdeasActivity.getFirebaseAnalytics(IdeasActivity.this).logEvent("bestidea_browse_mine", new Bundle());
          IdeasActivity.setSortMode(IdeasActivity.this, IdeaTab.Mine);
          IdeasActivity.setLastKey(IdeasActivity.this, (String)null);
          IdeasActivity.setLastLikes(IdeasActivity.this, (Double)null);
          IdeasActivity.getIdeas(IdeasActivity.this).clear();
          IdeasActivity.getAdapter(IdeasActivity.this).notifyDataSetChanged();
          IdeasActivity.loadMine(IdeasActivity.this);
        }

        return true;
      }
    }));
    // Assigned after the listeners are set. The listeners read these fields only when they fire,
    // which happens after onCreate returns.
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    DatabaseReference reference = database.getReference();
    this.databaseReference = reference;
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance((Context)this);
    this.firebaseAnalytics = analytics;
    this.setupRateDialog();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(zendevik.bestidea.R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch(item.getItemId()) {
    case zendevik.bestidea.R.id.action_logout:
      this.confirmLogout();
      handled = true;
      break;
    default:
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads the current tab from scratch each time the screen returns, but only when getCurrentUserId()
    // is non-null, since likes and Mine are keyed by the user id. Returning from the create screen
    // therefore shows its changes.
    if(this.getCurrentUserId() != null) {
      this.lastKey = (String)null;
      this.lastLikes = (Double)null;
      this.ideas.clear();
      IdeaAdapter currentAdapter = this.adapter;

      // The adapter is told about the clear before the fetch, so the screen matches the emptied
      // list while the query runs.
      currentAdapter.notifyDataSetChanged();
      // sortMode is kept across pauses, so the user comes back to the same tab, reloaded from page
      // one.
      switch(this.sortMode) {
      case Best:
        this.fetchBest();
        break;
      case Explore:
        this.fetchExplore();
        break;
      case Mine:
        this.fetchMine();
      }

    }
  }

  /**
   * Binds ideas to idea_view_item rows. It reads the list it was given, which is the activity's
   * own list. The only removal comes from TrashClickListener through getIdeas.
   */
  public static final class IdeaAdapter extends RecyclerView.Adapter {
    private final IdeasActivity activity;
    private final List<Idea> ideas;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return (RecyclerView.ViewHolder)this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The cast holds because every holder comes from createHolder.
      this.bindItem((IdeasActivity.IdeaAdapter.IdeaViewHolder)holder, position);
    }

    public IdeaAdapter(IdeasActivity activity, List<Idea> ideas) {
      super();
      this.activity = activity;
      this.ideas = ideas;
    }

    /**
     * Builds a j with a(500L) and an f from this activity and the string IDEA_PRESENTATION. It
     * then passes five targets to f in order: the author block, the title, the like button, the
     * comment button and the FAB. Each target gets its own text and the same closing string, and b
     * is called last.
     */
    private final void showShowcase(IdeasActivity.IdeaAdapter.IdeaViewHolder holder) {
      e.a.a.a.j config = new e.a.a.a.j();
      config.a(500L);
      e.a.a.a.f showcase = new e.a.a.a.f((Activity)this.activity, "IDEA_PRESENTATION");
      showcase.a(config);
      View itemRoot = holder.itemView;
      showcase.a((RelativeLayout)itemRoot.findViewById(ResourceIds.Id.author_container), this.activity.getString(zendevik.bestidea.R.string.showcase_author), this.activity.getString(zendevik.bestidea.R.string.shwocase_got_it));
      itemRoot = holder.itemView;
      showcase.a((TextView)itemRoot.findViewById(ResourceIds.Id.browse_ideaTitle), this.activity.getString(zendevik.bestidea.R.string.showcase_idea), this.activity.getString(zendevik.bestidea.R.string.shwocase_got_it));
      itemRoot = holder.itemView;
      showcase.a((RelativeLayout)itemRoot.findViewById(ResourceIds.Id.like_button_container), this.activity.getString(zendevik.bestidea.R.string.showcase_like), this.activity.getString(zendevik.bestidea.R.string.shwocase_got_it));
      itemRoot = holder.itemView;
      showcase.a((RelativeLayout)itemRoot.findViewById(ResourceIds.Id.comment_button_container), this.activity.getString(zendevik.bestidea.R.string.showcase_comment), this.activity.getString(zendevik.bestidea.R.string.shwocase_got_it));
      IdeasActivity owner = this.activity;
      FloatingActionButton fab = (FloatingActionButton)owner.findCachedViewById(ResourceIds.Id.fab);
      String createText = this.activity.getString(zendevik.bestidea.R.string.showcase_create);
      showcase.a(fab, createText, this.activity.getString(zendevik.bestidea.R.string.shwocase_got_it));
      showcase.b();
    }

    @Override
    public int getItemCount() {
      return this.ideas.size();
    }

    public IdeasActivity.IdeaAdapter.IdeaViewHolder createHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView attaches the row itself.
      View view = LayoutInflater.from(parent.getContext()).inflate(zendevik.bestidea.R.layout.idea_view_item, parent, false);
      return new IdeasActivity.IdeaAdapter.IdeaViewHolder(view);
    }

    public void bindItem(IdeasActivity.IdeaAdapter.IdeaViewHolder holder, int position) {
      // The feature tour is shown on the first item
      if(position == 0) {
        this.showShowcase(holder);
      }

      // Reads the shared list at this position. Any change to the list needs a matching notify
      // call, or position can point past the list's end.
      Idea idea = (Idea)this.ideas.get(position);
      holder.bind(this.activity, idea);
    }

    public static final List getIdeas(IdeasActivity.IdeaAdapter adapter) {
      return adapter.ideas;
    }

    public static final class IdeaViewHolder extends RecyclerView.ViewHolder {
      /**
       * Whether the current user likes the bound idea. loadLikeState sets it from the database,
       * and toggleLike flips it at once, before its write.
       */
      private boolean liked;

      /**
       * Static helpers that let the anonymous listeners inside this holder reach its private
       * members.
       */
      public static final void toggleLikeFor(IdeasActivity.IdeaAdapter.IdeaViewHolder holder, IdeasActivity activity, Idea idea) {
        holder.toggleLike(activity, idea);
      }

      public static final void setLiked(IdeasActivity.IdeaAdapter.IdeaViewHolder holder, boolean liked) {
        holder.liked = liked;
      }

      /**
       * Shows the comment counter: a counter of 3 shows "3". A counter of 0 makes the view
       * INVISIBLE, so it keeps its space.
       */
      private final void bindComments(Idea idea) {
        TextView commentsView;
        int visibility;
        View root;
        if(idea.getCommentsCounter() != 0) {
          root = this.itemView;
          commentsView = (TextView)root.findViewById(ResourceIds.Id.browse_comments);
          commentsView.setText((CharSequence)String.valueOf(idea.getCommentsCounter()));
          root = this.itemView;
          commentsView = (TextView)root.findViewById(ResourceIds.Id.browse_comments);
          visibility = View.VISIBLE;
        } else {
          root = this.itemView;
          commentsView = (TextView)root.findViewById(ResourceIds.Id.browse_comments);
          visibility = View.INVISIBLE;
        }

        commentsView.setVisibility(visibility);
      }

      public static final void loadLikeStateFor(IdeasActivity.IdeaAdapter.IdeaViewHolder holder, IdeasActivity activity, Idea idea) {
        holder.loadLikeState(activity, idea);
      }

      /**
       * Resets the like button to off and disabled, then runs two reads. The first reads the
       * user's own entry at likes/<idea>/<user>; it re-enables the button and plays the animation
       * if the idea is liked. The second reads the whole likes/<idea> node, whose child count
       * becomes the shown count.
       */
      private final void loadLikeState(final IdeasActivity activity, final Idea idea) {
        View root = this.itemView;
        LottieAnimationView likeButton = (LottieAnimationView)root.findViewById(ResourceIds.Id.like_button);
        // Disabled until the user's entry is read, so a tap can't toggle against a stale liked
        // flag.
        likeButton.setEnabled(false);
        root = this.itemView;
        ((LottieAnimationView)root.findViewById(ResourceIds.Id.like_button)).cancelAnimation();
        root = this.itemView;
        likeButton = (LottieAnimationView)root.findViewById(ResourceIds.Id.like_button);
        // Progress 0 shows the unliked frame. A reused holder may still show the previous idea's
        // liked frame.
        likeButton.setProgress(0.0F);
        DatabaseReference reference = IdeasActivity.getDatabaseReference(activity).child("likes").child(idea.getKey()).child(activity.getCurrentUserId());
        reference.addListenerForSingleValueEvent((ValueEventListener)(new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot snapshot) {
            View root = IdeasActivity.IdeaAdapter.IdeaViewHolder.this.itemView;
            LottieAnimationView likeButton = (LottieAnimationView)root.findViewById(ResourceIds.Id.like_button);
            likeButton.setEnabled(true);
            // A like entry for the current user means the idea is liked
            if(snapshot != null && snapshot.getValue() != null) {
              IdeasActivity.IdeaAdapter.IdeaViewHolder.setLiked(IdeasActivity.IdeaAdapter.IdeaViewHolder.this, true);
              root = IdeasActivity.IdeaAdapter.IdeaViewHolder.this.itemView;
              ((LottieAnimationView)root.findViewById(ResourceIds.Id.like_button)).playAnimation();
            } else {
              IdeasActivity.IdeaAdapter.IdeaViewHolder.setLiked(IdeasActivity.IdeaAdapter.IdeaViewHolder.this, false);
            }

          }

          @Override
          public void onCancelled(DatabaseError databaseError) {
            // A tap still works: toggleLike reads the stored entry itself.
            ((LottieAnimationView)IdeasActivity.IdeaAdapter.IdeaViewHolder.this.itemView.findViewById(ResourceIds.Id.like_button)).setEnabled(true);
          }
        }));
        root = this.itemView;
        TextView likesView = (TextView)root.findViewById(ResourceIds.Id.browse_likes);
        // The count stays hidden until it arrives. A count of zero keeps it hidden. The count is
        // written back to the idea, zero included.
        likesView.setVisibility(View.INVISIBLE);
        reference = IdeasActivity.getDatabaseReference(activity).child("likes").child(idea.getKey());
        reference.addListenerForSingleValueEvent((ValueEventListener)(new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot snapshot) {
            if(snapshot != null) {
              // The count is the number of user entries under likes/<idea>; two entries give 2.
              long likesCount = snapshot.getChildrenCount();
              if(likesCount != 0L) {
                View root = IdeasActivity.IdeaAdapter.IdeaViewHolder.this.itemView;
                TextView likesView = (TextView)root.findViewById(ResourceIds.Id.browse_likes);
                likesView.setText((CharSequence)String.valueOf(likesCount));
                root = IdeasActivity.IdeaAdapter.IdeaViewHolder.this.itemView;
                likesView = (TextView)root.findViewById(ResourceIds.Id.browse_likes);
                likesView.setVisibility(View.VISIBLE);
              }
              // Keep the stored like counter in sync with the likes list
              DatabaseReference ideaReference = IdeasActivity.getDatabaseReference(activity).child("ideas").child(idea.getKey());
              // likesNumber is the field fetchBest orders by, so Best order follows the counts
              // written here whenever a row is bound.
              ideaReference.child("likesNumber").setValue(Long.valueOf(likesCount));
            }

          }

          @Override
          public void onCancelled(DatabaseError databaseError) {
          }
        }));
      }

      /**
       * Flips the button at once, then acts on the stored entry rather than on liked. An existing
       * entry is removed; a missing one is written as a Like of the user id. Either write ends in
       * loadLikeStateFor, which reloads the button and the count, so the display ends up matching
       * the database.
       */
      private final void toggleLike(final IdeasActivity activity, final Idea idea) {
        if(this.liked) {
          this.liked = false;
          View root = this.itemView;
          ((LottieAnimationView)root.findViewById(ResourceIds.Id.like_button)).cancelAnimation();
          root = this.itemView;
          LottieAnimationView likeButton = (LottieAnimationView)root.findViewById(ResourceIds.Id.like_button);
          likeButton.setProgress(0.0F);
        } else {
          this.liked = true;
          View root = this.itemView;
          ((LottieAnimationView)root.findViewById(ResourceIds.Id.like_button)).playAnimation();
        }

        // One entry per user under the idea, so liking twice cannot add two likes.
        DatabaseReference likeReference = IdeasActivity.getDatabaseReference(activity).child("likes").child(idea.getKey()).child(activity.getCurrentUserId());
        likeReference.addListenerForSingleValueEvent((ValueEventListener)(new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot snapshot) {
            // Remove an existing like, otherwise add one
            if(snapshot != null && snapshot.getValue() != null) {
              IdeasActivity.getDatabaseReference(activity).child("likes").child(idea.getKey()).child(activity.getCurrentUserId()).removeValue((DatabaseReference.CompletionListener)(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference reference) {
                  IdeasActivity.IdeaAdapter.IdeaViewHolder.loadLikeStateFor(IdeasActivity.IdeaAdapter.IdeaViewHolder.this, activity, idea);
                }
              }));
            } else {
              DatabaseReference userLikeReference = IdeasActivity.getDatabaseReference(activity).child("likes").child(idea.getKey()).child(activity.getCurrentUserId());
              String userId = activity.getCurrentUserId();
              if(userId == null) {
                throw new NullPointerException();
              }

              // The completion listener runs whether or not the write succeeded, and the reload
              // then shows what is actually stored.
              userLikeReference.setValue(new Like(userId), (DatabaseReference.CompletionListener)(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference reference) {
                  IdeasActivity.IdeaAdapter.IdeaViewHolder.loadLikeStateFor(IdeasActivity.IdeaAdapter.IdeaViewHolder.this, activity, idea);
                }
              }));
            }

          }

          @Override
          public void onCancelled(DatabaseError databaseError) {
          }
        }));
      }

      /**
       * Fills the text views, then sets up the buttons. Listeners are set again on every bind
       * because holders are reused for other ideas, and each listener holds the idea it was made
       * for.
       */
      public final void bind(final IdeasActivity activity, final Idea idea) {
        View root = this.itemView;
        TextView textView = (TextView)root.findViewById(ResourceIds.Id.browse_ideaTitle);
        textView.setText((CharSequence)idea.getTitle());
        root = this.itemView;
        textView = (TextView)root.findViewById(ResourceIds.Id.browse_businessModel);
        textView.setText((CharSequence)idea.getBusinessModelText());
        root = this.itemView;
        textView = (TextView)root.findViewById(ResourceIds.Id.browse_ideaWhy);
        textView.setText((CharSequence)idea.getWhyText());
        root = this.itemView;
        textView = (TextView)root.findViewById(ResourceIds.Id.browse_ideaDescription);
        textView.setText((CharSequence)idea.getDescription());
        root = this.itemView;
        textView = (TextView)root.findViewById(ResourceIds.Id.browse_ideaDate);
        // Date reads getCreationDate as milliseconds since the epoch. FormatUtils.getTimeAgo turns
        // it into a relative time using the row's resources.
        Date creationDate = new Date(idea.getCreationDate());
        View dateRoot = this.itemView;
        textView.setText((CharSequence)FormatUtils.getTimeAgo(creationDate, dateRoot.getResources()));
        root = this.itemView;
        textView = (TextView)root.findViewById(ResourceIds.Id.browse_ideaAuthor);
        textView.setText((CharSequence)idea.getAuthorFullName());
        // Only the author or an admin may edit or remove an idea
        String userId = activity.getCurrentUserId();
        boolean isAuthor = userId == null ? idea.getAuthorUid() == null : userId.equals(idea.getAuthorUid());
        // A hidden container may still hold listeners from an earlier bind, but an INVISIBLE view
        // gets no clicks.
        if(!isAuthor && !IdeasActivity.isAdmin(activity)) {
          root = this.itemView;
          RelativeLayout editRemoveLayout = (RelativeLayout)root.findViewById(ResourceIds.Id.editRemoveContainer);
          editRemoveLayout.setVisibility(View.INVISIBLE);
        } else {
          root = this.itemView;
          RelativeLayout editRemoveLayout = (RelativeLayout)root.findViewById(ResourceIds.Id.editRemoveContainer);
          editRemoveLayout.setVisibility(View.VISIBLE);
          root = this.itemView;
          ((ImageButton)root.findViewById(ResourceIds.Id.editButton)).setOnClickListener((View.OnClickListener)(new EditClickListener(activity, idea)));
          root = this.itemView;
          ((ImageButton)root.findViewById(ResourceIds.Id.trashButton)).setOnClickListener((View.OnClickListener)(new TrashClickListener(activity, idea)));
        }

        this.bindComments(idea);
        root = this.itemView;
        ((ImageButton)root.findViewById(ResourceIds.Id.comment_button)).setOnClickListener((View.OnClickListener)(new CommentClickListener(activity, idea)));
        root = this.itemView;
        ((LottieAnimationView)root.findViewById(ResourceIds.Id.like_button)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
          @Override
          public final void onClick(View view) {
            // The event is logged on every tap, both likes and unlikes.
            IdeasActivity.getFirebaseAnalytics(activity).logEvent("bestidea_like_idea", new Bundle());
            IdeasActivity.IdeaAdapter.IdeaViewHolder.toggleLikeFor(IdeasActivity.IdeaAdapter.IdeaViewHolder.this, activity, idea);
          }
        }));
        // Like state is read last, after the click listener is set. The button stays disabled
        // until that read arrives.
        this.loadLikeState(activity, idea);
      }

      public IdeaViewHolder(View itemView) {
        super(itemView);
      }
    }
  }
}
