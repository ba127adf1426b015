/*
 * Ranks datacenters by measured latency and decides whether the transport servers are reachable.
 * startMonitoring runs a check and registers a receiver that starts another check on each network
 * change. Each check runs an AsyncTask that refreshes the test machine list from the API client
 * when it is missing or older than ten minutes, then starts one native latency tester per machine.
 * Native results come back through onLatencyTestComplete. Once enough results are in, it averages
 * latency per datacenter, keeps datacenters at or under 200 ms sorted fastest first, sets the
 * connectable flag and posts destruction of the testers to the main thread. mIsChecking stops
 * rounds from overlapping.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belriza.api.model.TestMachinesResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *  The ConnectionMonitor class will determine if we have a valid connection to the transport servers.  <p>isConnectable() reports
 *  the result of the latest latency test.</p>
 */
@TargetApi(3)
public class ConnectionMonitor {
    
    private static final String TAG = ConnectionMonitor.class.getSimpleName();
    // We allow a maximum of 200ms latency
    private static final int MAX_ALLOWED_LATENCY = 200;

    // Cache the test machines for 10 minutes
    private static final int TEST_MACHINES_CACHE_TIME = 10 * 60 * 1000;

    /**
     * Milliseconds after a round starts before it may commit with only half the results; if every
     * machine reports sooner, the round commits at once.
     */
    private static final int MIN_TEST_TIME = 250;


    /**
     * Null until the first fetch that returns machines; an empty or failed fetch keeps the
     * previous list.
     */
    private List<TestMachinesResponse.TestMachine> mTestMachines;
    /**
     * Set to 0 after a round with no usable datacenter, which makes the next check refetch.
     */
    private long mTestMachinesFetchTime;
    
    private long mStartTime;

    /**
     * Counters for the current round; they are reset in startLatencyTest and compared in
     * onLatencyTestComplete.
     */
    private int mNumTestsTotal;
    private int mNumTestsCompleted;

    private Context mContext;
    /**
     * Bound to the main looper, so the delayed recheck and tester destruction run on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                
                if (isConnected) {
                    Log.i(TAG, "Network changed, connectable");
                    // Removing first keeps at most one delayed recheck pending; the immediate
                    // check below also starts a task, and whichever task runs while a round is in
                    // progress starts no new round.
                    mHandler.removeCallbacks(mCheckConnectivityRunnable);
                    mHandler.postDelayed(mCheckConnectivityRunnable, 100);
                    checkConnectivity();
                } else {
                    Log.i(TAG, "Network disconnected");
                    // Only the flag is cleared; the best datacenter list and minimum latency keep
                    // the last round's values.
                    mIsConnectable = false;
                }
            }
        }
    };
    
    private Runnable mCheckConnectivityRunnable = new Runnable() {
        @Override
        public void run() {
            checkConnectivity();
        }
    };

    /**
     * getBestDatacenters returns this same list, which each round clears and refills in place.
     */
    private List<String> mBestDatacenters = new ArrayList<String>();
    private boolean mIsChecking = false;
    private boolean mIsConnectable = false;
    /**
     * Native tester handles for the current round; every access locks on this list.
     */
    private List<Integer> mLatencyTesters = new ArrayList<Integer>();
    /**
     * Smallest single non-zero machine latency of the last committed round, or Integer.MAX_VALUE
     * if none was non-zero.
     */
    private int mMinimumLatency;
    /**
     * Cleared after the first committed round whether or not it was connectable, so the ad fetch
     * is triggered once.
     */
    private boolean mFirstOnline = true;


    /**
     * Orders by latency ascending, ties by datacenter name; for example (b,40), (a,40), (c,30)
     * sorts to c, a, b.
     */
    static class LatencyEntry implements Comparable<LatencyEntry> {
        String datacenter;
        int latency;

        @Override
        public int compareTo(LatencyEntry other) {
            if (latency == other.latency) {
                return datacenter.compareTo(other.datacenter);
            } else if (latency < other.latency) {
                return -1;
            }
            
            return 1;
        }
    }


    /**
     * Start monitoring connectivity
     */
    public void startMonitoring(Context context) {
        // A check runs now, and again on each network change until stopMonitoring().
        mContext = context;
        mContext.registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkConnectivity();
    }

    public void stopMonitoring() {
        // Relies on mContext set by startMonitoring; a round already running still completes.
        mContext.unregisterReceiver(mNetworkChangeReceiver);
    }    


    public boolean isConnectable() {
        return mIsConnectable;
    }


    public List<String> getBestDatacenters() {
        return mBestDatacenters;
    }


    public int getMinimumLatency() {
        return mMinimumLatency;
    }


    /**
     * A new task is created each time because an AsyncTask instance can execute only once.
     */
    protected void checkConnectivity() {
        CheckConnectivityTask task = new CheckConnectivityTask();
        task.execute();
    }    

    private class CheckConnectivityTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            //Check if we need to request test machine info
            if (mTestMachines == null || System.currentTimeMillis() - mTestMachinesFetchTime > TEST_MACHINES_CACHE_TIME) {
                TestMachinesResponse data;
                try {
                    // On IOException the task returns, leaving the cached list and mIsConnectable
                    // unchanged.
                    data = VoxelSDK.getApiClient().getTestMachines();
                } catch (IOException e) {
                    // Fail silently here
                    return null;
                }
                List<TestMachinesResponse.TestMachine> machines = data.getTestMachines();
                // The time is recorded even for an empty response, so an older cached list is
                // reused until the cache time passes.
                mTestMachinesFetchTime = System.currentTimeMillis();
                if (machines == null || machines.size() == 0) {
                    mIsConnectable = false;
                    mIsChecking = false;
                    return null;
                }
                mTestMachines = machines;
            }
            
            if (mTestMachines != null) {
                // Runs on the AsyncTask's background thread, not the main thread.
                startLatencyTest();
            }

            return null;
        }
    }


    private void startLatencyTest() {
        // A round already in progress makes later checks return here without starting testers.
        if (mIsChecking || mTestMachines == null) {
            // Already checking, or no test machines available yet
            return;
        }

        mIsChecking = true;
        mStartTime = System.currentTimeMillis();
        mNumTestsCompleted = 0;
        // The commit threshold is derived from this total.
        mNumTestsTotal = mTestMachines.size();
        
        synchronized(mLatencyTesters) {
            mLatencyTesters.clear();
         
            for (TestMachinesResponse.TestMachine machine : mTestMachines) {
                // Each returned handle is kept so the tester can be destroyed after the round
                // commits.
                int pointer = native_cm_latency_test(machine.getDatacenter(), machine.getHost(), machine.getPort());
                mLatencyTesters.add(pointer);
            }
        }
    }
    
    
    /**
     * Called back from native code. Machines are matched by host, so a duplicate host updates only
     * the first matching entry. Callbacks that arrive after the round is committed are dropped by
     * the mIsChecking check. It runs on each tester's own thread, so it is synchronized: results
     * that arrive together are each counted, and a round is committed once.
     */
    public synchronized void onLatencyTestComplete(String dc, String host, int latency) {
        if (!mIsChecking) {
            return;
        }

        TestMachinesResponse.TestMachine machine = null;
        for (TestMachinesResponse.TestMachine m : mTestMachines) {
            if (m.getHost().equals(host)) {
                machine = m;
                break;
            }
        }
        if (machine == null) {
            Log.e(TAG, "Could not find machine for host: " + host + ", dc: " + dc);
            return;
        }

        // Feeds the commit test: with 5 machines, 5 / 2 is 2 in integer division, so the round
        // commits on the second result if 250 ms have passed, or else on the fifth.
        mNumTestsCompleted++;

        // Latency is stored on the shared machine object and never reset, so a machine that does
        // not report this round keeps last round's value in the averages.
        machine.setLatency(latency);
      
        // Wait until time threshold or number of completed tests return before committing to final values
        if (mNumTestsCompleted >= mNumTestsTotal / 2 && (System.currentTimeMillis() - mStartTime >= MIN_TEST_TIME || mNumTestsCompleted >= mNumTestsTotal)) {
            // Gather results.  Do the processing
            
            Set<String> dcs = new HashSet<String>();
            // Stays Integer.MAX_VALUE when every machine reports 0.
            int minLatency = Integer.MAX_VALUE;
            
            // Cleared before processing so results that arrive later return at the top of the
            // method.
            mIsChecking = false;
            
            for (TestMachinesResponse.TestMachine m : mTestMachines) {
                dcs.add(m.getDatacenter());
            }
            
            // HashSet order is arbitrary; the list only maps each datacenter to an index into the
            // two arrays.
            List<String> datacenters = new ArrayList<String>(dcs);
            
            // Average the values per dc
            int[] latencySum = new int[datacenters.size()];
            int[] latencyCount = new int[datacenters.size()];
            for (TestMachinesResponse.TestMachine m : mTestMachines) {
                if (m.getLatency() == 0) {
                    // Throw away values with no latency measured
                    continue;
                }
                
                // indexOf always finds the datacenter because the list was built from these same
                // machines.
                int idx = datacenters.indexOf(m.getDatacenter());
                latencySum[idx] += m.getLatency();
                ++latencyCount[idx];
                
                if (m.getLatency() < minLatency) {
                    minLatency = m.getLatency();
                }
            }
            
            List<LatencyEntry> dcLatency = new ArrayList<LatencyEntry>();
            for (int i = 0; i < datacenters.size(); ++i) {
                if (latencyCount[i] == 0 || latencySum[i] == 0) {
                    continue; // No latency reported
                }

                // Integer division truncates: 120 ms and 95 ms average to 107.
                int avg = latencySum[i] / latencyCount[i];
                
                // The limit is inclusive: an average of exactly 200 is kept.
                if (avg <= MAX_ALLOWED_LATENCY) {
                    // Has reported latency below the threshold
                    LatencyEntry entry = new LatencyEntry();
                    entry.datacenter = datacenters.get(i);
                    entry.latency = avg;
                    dcLatency.add(entry);
                }
            }
            
            Collections.sort(dcLatency);

            mBestDatacenters.clear();
            for (LatencyEntry entry : dcLatency) {
                mBestDatacenters.add(entry.datacenter);
            }

            mMinimumLatency = minLatency;

            Log.v(TAG, "preferred datacenters: " + mBestDatacenters);

            // Connectable means at least one datacenter averaged 200 ms or less.
            mIsConnectable = !mBestDatacenters.isEmpty();
            if (!mIsConnectable) {
                // Force a refetch of the test machines on the next check
                mTestMachinesFetchTime = 0;
            }
            // Triggered only on the first committed round, even if that round found no usable
            // datacenter.
            if (mFirstOnline) {
                VoxelSDK.getAdManager().fetch();
            }
            mFirstOnline = false;
            
            
            // Destruction runs later on the main thread and takes the same lock that
            // startLatencyTest holds while filling the list.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Destroy all latency testers
                    synchronized(mLatencyTesters) {
                        for (int pointer : mLatencyTesters) {
                            native_cm_latency_destroy(pointer);
                        }
                        mLatencyTesters.clear();
                    }
                }
            });
        }
    }
    
    /*
     * Native methods
     */
    private native int native_cm_latency_test(String dc, String host, int port);
    /**
     * Takes a handle returned by native_cm_latency_test.
     */
    private native void native_cm_latency_destroy(int testerPointer);

}
