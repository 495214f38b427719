/*
 * Samples device CPU load on a background timer and serves smoothed readings plus a memory
 * snapshot to callers. Every 2 s a single-thread executor runs the sampling step. On first use
 * that step sizes the per-core arrays from the kernel's present-CPU list. Each round then reads
 * every core's current and max frequency from sysfs and the aggregate tick counters from
 * /proc/stat, and feeds the results into four five-sample moving averages. The sampler, the public
 * getters and the stat reset share those averages under the object's lock. pause stops the timer;
 * resume clears the averages and starts a new one.
 */
package com.tormerel.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.HardwarePropertiesManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

class CpuMonitor {

  private static final String TAG = "CpuMonitor";

  /**
   * Sampling runs every 2 s and a summary is logged at most every 6 s, so roughly on every third
   * successful sample; each average spans the last five samples, about 10 s.
   */
  private static final int CPU_STAT_SAMPLE_PERIOD_MS = 2000;
  private static final int CPU_STAT_LOG_PERIOD_MS = 6000;
  private static final int MOVING_AVERAGE_SAMPLES = 5;

  private final Context appContext;
  private final ActivityManager mActivityManager;
  private final HardwarePropertiesManager mHardwarePropertiesManager;

  private ScheduledExecutorService executor;
  private long lastStatLogTimeMs;

  /**
   * Per-core arrays sized in init from cpusPresent. A cpuFreqMax entry of 0 means the max is still
   * unknown and is retried each sample; a null maxPath entry means it is already known.
   */
  private long[] cpuFreqMax;
  private String[] maxPath;
  private String[] curPath;
  private double[] curFreqScales;

  /**
   * Tick counters from the previous successful sample; usage is computed from the difference, so
   * each sample measures only the interval since the last one.
   */
  private ProcStat lastProcStat;

  private final MovingAverage userCpuUsage;
  private final MovingAverage systemCpuUsage;
  private final MovingAverage totalCpuUsage;
  private final MovingAverage frequencyScale;

  private int cpusPresent;
  /**
   * cpusPresent is the core count from the present list; actualCpusPresent counts only the cores
   * whose current frequency could be read in the latest sample.
   */
  private int actualCpusPresent;
  /**
   * Set by init, which runs lazily inside the first sample on the executor thread rather than in
   * the constructor.
   */
  private boolean initialized;
  private boolean cpuOveruse;

  /**
   * Helper class for computing moving average.
   */
  private static class MovingAverage {

    private final int size;
    /**
     * Ring of the last size samples; circBufferIndex points at the oldest slot, which the next
     * addValue overwrites.
     */
    private double[] circBuffer;
    private int circBufferIndex;
    private double currentValue;
    private double sum;

    public MovingAverage(int size) {
      if (size <= 0) {
        throw new AssertionError("Size value in MovingAverage ctor should be positive.");
      }
      this.size = size;
      circBuffer = new double[size];
    }

    // Reset values to zero.
    public void reset() {
      Arrays.fill(circBuffer, 0.0);
      circBufferIndex = 0;
      sum = 0.0;
      currentValue = 0.0;
    }

    // Add new sample to moving average.
    public void addValue(double value) {
      // Subtracting the slot's old value before overwriting keeps sum equal to the ring's total
      // without re-adding every slot; unfilled slots hold 0, so they add nothing.
      sum -= circBuffer[circBufferIndex];
      circBuffer[circBufferIndex++] = value;
      currentValue = value;
      sum += value;
      if (circBufferIndex >= size) {
        circBufferIndex = 0;
      }
    }

    // Get current value.
    public double getCurrent() {
      return currentValue;
    }

    // Get current moving average.
    public double getAverage() {
      // Divides by the full size even before the ring has filled, so early averages lean toward 0:
      // after two samples of 0.5 with size 5 the average is 1.0 / 5 = 0.2.
      return sum / size;
    }
  }

  /**
   * Data structure for CPU raw statistics.
   */
  private static class ProcStat {
    final long userTime;
    final long systemTime;
    final long idleTime;

    ProcStat(long userTime, long systemTime, long idleTime) {
      this.userTime = userTime;
      this.systemTime = systemTime;
      this.idleTime = idleTime;
    }
  }

  public CpuMonitor(CordovaInterface cordova){
    Log.d(TAG, "CpuMonitor ctor.");
    this.appContext = cordova.getActivity().getApplicationContext();
    this.userCpuUsage = new MovingAverage(MOVING_AVERAGE_SAMPLES);
    this.systemCpuUsage = new MovingAverage(MOVING_AVERAGE_SAMPLES);
    this.totalCpuUsage = new MovingAverage(MOVING_AVERAGE_SAMPLES);
    this.frequencyScale = new MovingAverage(MOVING_AVERAGE_SAMPLES);
    this.lastStatLogTimeMs = SystemClock.elapsedRealtime();

    mActivityManager = (ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      mHardwarePropertiesManager = appContext.getSystemService(HardwarePropertiesManager.class);
    } else {
      mHardwarePropertiesManager = null;
    }
    // The schedule has no initial delay, so the first sample runs right after construction.
    scheduleCpuUtilizationTask();
  }

  public void pause() {
    if (executor != null) {
      Log.d(TAG, "pause");
      // shutdownNow interrupts the timer thread; setting executor to null is what lets reset tell
      // a paused monitor from a running one.
      executor.shutdownNow();
      executor = null;
    }
  }

  public void resume() {
    Log.d(TAG, "resume");
    // Averages are cleared so readings from before the pause don't mix with new ones; lastProcStat
    // is kept, so the first sample after resuming covers the whole paused interval.
    resetStat();
    scheduleCpuUtilizationTask();
  }

  public synchronized void reset() {
    // Does nothing while paused.
    if (executor != null) {
      Log.d(TAG, "reset");
      resetStat();
      cpuOveruse = false;
    }
  }

  public synchronized int getCpuUsageCurrent() {
    // Sums the user and system fractions of the latest sample and rounds to a percent: 0.3 + 0.1
    // gives 40.
    return doubleToPercent(userCpuUsage.getCurrent() + systemCpuUsage.getCurrent());
  }

  public synchronized int getCpuUsageAverage() {
    // Same sum over the five-sample averages, so it shares their lean toward 0 until five samples
    // exist.
    return doubleToPercent(userCpuUsage.getAverage() + systemCpuUsage.getAverage());
  }

  public synchronized int getFrequencyScaleAverage() {
    return doubleToPercent(frequencyScale.getAverage());
  }

  // 周期获取CPU
  private void scheduleCpuUtilizationTask() {
    if (executor != null) {
      executor.shutdownNow();
      executor = null;
    }

    // One thread means samples never overlap; scheduleAtFixedRate runs the first at once and later
    // ones every 2 s.
    executor = Executors.newSingleThreadScheduledExecutor();
    executor.scheduleAtFixedRate(new Runnable() {
          @Override
          public void run() {
            cpuUtilizationTask();
          }
        }, 0, CPU_STAT_SAMPLE_PERIOD_MS, TimeUnit.MILLISECONDS);
  }

  private void cpuUtilizationTask() {

    // Logging happens only after a successful sample and when at least 6 s have passed since the
    // last log or stat reset.
    boolean cpuMonitorAvailable = sampleCpuUtilization();
    if (cpuMonitorAvailable &&
        SystemClock.elapsedRealtime() - lastStatLogTimeMs >= CPU_STAT_LOG_PERIOD_MS) {
      lastStatLogTimeMs = SystemClock.elapsedRealtime();

      String statString = getStatString();
      Log.d(TAG,statString);
    }
  }

  private void init() {
    // Try to read out number of CPU cores from /sys/devices/system/cpu/present file.
    FileReader fin;
    try {
      fin = new FileReader("/sys/devices/system/cpu/present");
      try {
        BufferedReader reader = new BufferedReader(fin);
        // The file holds a range such as 0-7, so splitting on '-' and newline yields 0 then 7,
        // giving 8 cores.
        Scanner scanner = new Scanner(reader).useDelimiter("[-\n]");
        scanner.nextInt(); // Skip leading number 0.
        cpusPresent = 1 + scanner.nextInt();
        scanner.close();
      } catch (Exception e) {
        Log.e(TAG, "Cannot do CPU stats due to /sys/devices/system/cpu/present parsing problem");
      } finally {
        fin.close();
      }
    } catch (FileNotFoundException e) {
      Log.e(TAG, "Cannot do CPU stats since /sys/devices/system/cpu/present is missing");
    } catch (IOException e) {
      Log.e(TAG, "Error closing file");
    }

    // If reading failed, cpusPresent stays 0, the arrays are empty and every sample returns false.
    cpuFreqMax = new long[cpusPresent];
    maxPath = new String[cpusPresent];
    curPath = new String[cpusPresent];
    curFreqScales = new double[cpusPresent];
    for (int i = 0; i < cpusPresent; i++) {
      cpuFreqMax[i] = 0;
      curFreqScales[i] = 0;
      maxPath[i] = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
      curPath[i] = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq";
    }

    // With zero counters the first sample's deltas are the totals since boot, so it reports load
    // averaged since boot rather than over the last 2 s.
    lastProcStat = new ProcStat(0, 0, 0); // Force update, because we just don't have valid numbers
    resetStat();
    initialized = true;
  }

  private synchronized void resetStat() {
    userCpuUsage.reset();
    systemCpuUsage.reset();
    totalCpuUsage.reset();
    frequencyScale.reset();
    lastStatLogTimeMs = SystemClock.elapsedRealtime();
  }

  // 获取电池等级
  private int getBatteryLevel() {
    // Battery intent loaded with 'null' receiver returns the current intent battery state.
    Intent batteryIntent = appContext.registerReceiver(null,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // A null receiver makes registerReceiver return the sticky battery broadcast; level 45 of
    // scale 100 gives 45, and a non-positive scale leaves the result at 0.
    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

    int batteryLevel = 0;
    int level;
    if (scale > 0) {
      level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
      batteryLevel = (int) (100.0f * level / scale);
    }
    return batteryLevel;
  }

  // 开始采集
  private synchronized boolean sampleCpuUtilization() {
    // Runs one round: sums frequencies over cores, smooths their ratio, turns /proc/stat deltas
    // into user and system fractions and pushes them into the averages. Returns false without
    // touching the averages when no frequency can be read, /proc/stat fails, or no ticks passed.
    long cpuMaxFreqSum = 0;
    long cpuCurFreqSum = 0;

    if (!initialized) {
      init();
    }

    if (cpusPresent == 0) {
      return false;
    }

    actualCpusPresent = 0;
    // cpuMaxFreq lives outside the loop, so a core whose max stays unreadable reuses the value of
    // the last core that had one.
    long cpuMaxFreq = 0;
    for (int i = 0; i < cpusPresent; i++) {
      curFreqScales[i] = 0;
      // A max that could not be read yet is retried here on every sample until a positive value
      // arrives.
      if (cpuFreqMax[i] == 0) {
        // Try to get CPU max frequency.
        long curMaxFreq = readFreqFromFile(maxPath[i]);
        if (curMaxFreq > 0) {
          Log.d(TAG, "Core " + i + ". Max frequency: " + curMaxFreq);
          cpuMaxFreq = curMaxFreq;
          cpuFreqMax[i] = cpuMaxFreq;
          maxPath[i] = null; // Max frequency is known, no need to read the file again.
        }
      } else {
        cpuMaxFreq = cpuFreqMax[i];
      }
      long curFreq = readFreqFromFile(curPath[i]);
      // A core counts toward the sums if either frequency is known; only a readable current
      // frequency adds to actualCpusPresent.
      if (curFreq == 0 && cpuMaxFreq == 0) {
        // Skip CPU with unknown frequency.
        continue;
      }
      if (curFreq > 0) {
        actualCpusPresent++;
      }
      cpuCurFreqSum += curFreq;
      cpuMaxFreqSum += cpuMaxFreq;
      if (cpuMaxFreq > 0) {
        // Per-core scales are used only in the log line.
        curFreqScales[i] = (double) curFreq / cpuMaxFreq;
      }
    }

    if (cpuCurFreqSum == 0 || cpuMaxFreqSum == 0) {
      Log.e(TAG, "Could not read max or current frequency for any CPU");
      return false;
    }

    // Calculate the frequency ratio.
    double cpuFreqUtilization = (double) cpuCurFreqSum / cpuMaxFreqSum;
    // Raw ratio example: two cores at 1.0 and 1.5 GHz of 2.0 GHz max each give 2.5 / 4.0 = 0.625.
    // It is then blended with the previous reading, so a previous 0.6 and a new 0.8 give 0.7.
    if (this.frequencyScale.getCurrent() > 0) {
        cpuFreqUtilization = 0.5 * (this.frequencyScale.getCurrent() + cpuFreqUtilization);
    }
    ProcStat procStat = readProcStat();
    if (procStat == null) {
      return false;
    }

    long userTime = procStat.userTime - this.lastProcStat.userTime;
    long systemTime = procStat.systemTime  -  this.lastProcStat.systemTime;
    long systemIdleTime = procStat.idleTime  -  this.lastProcStat.idleTime;
    long allTime = userTime + systemTime + systemIdleTime;
    // allTime of 0 means the counters did not move since the last sample, which would divide by
    // zero below.
    if (cpuFreqUtilization == 0 || allTime == 0) {
      return false;
    }
    // Update frequency scale mean value.
    this.frequencyScale.addValue(cpuFreqUtilization);

    // Update CPU usage cumulative stats.
    double totalTimeDelta = allTime;
    double userCpuUtil = userTime / totalTimeDelta;
    this.userCpuUsage.addValue(userCpuUtil);
    double systemCpuUtil = systemTime / totalTimeDelta;
    this.systemCpuUsage.addValue(systemCpuUtil);
    // Tick usage is weighted by the frequency ratio: deltas of 30 user, 10 system and 60 idle give
    // 0.3 and 0.1, and with a ratio of 0.625 the total is 0.4 × 0.625 = 0.25.
    this.totalCpuUsage.addValue((userCpuUtil + systemCpuUtil) * cpuFreqUtilization);

    // 更新
    this.lastProcStat = procStat;

    return true;
  }

  /**
   * Each metric appears as current/average percent, followed by the last sample's per-core
   * frequency scales and the battery level.
   */
  private synchronized String getStatString() {
    StringBuilder stat = new StringBuilder();
    stat.append("CPU User: ")
        .append(doubleToPercent(userCpuUsage.getCurrent()))
        .append("/")
        .append(doubleToPercent(userCpuUsage.getAverage()))
        .append(". System: ")
        .append(doubleToPercent(systemCpuUsage.getCurrent()))
        .append("/")
        .append(doubleToPercent(systemCpuUsage.getAverage()))
        .append(". Freq: ")
        .append(doubleToPercent(frequencyScale.getCurrent()))
        .append("/")
        .append(doubleToPercent(frequencyScale.getAverage()))
        .append(". Total usage: ")
        .append(doubleToPercent(totalCpuUsage.getCurrent()))
        .append("/")
        .append(doubleToPercent(totalCpuUsage.getAverage()))
        .append(". Cores: ")
        .append(actualCpusPresent)
        .append("( ");
    for (int i = 0; i < cpusPresent; i++) {
      stat.append(doubleToPercent(curFreqScales[i])).append(" ");
    }
    stat.append("). Battery: ")
        .append(getBatteryLevel());
        if (cpuOveruse) {
            stat.append(". Overuse.");
        }
        return stat.toString();
  }

  private long readFreqFromFile(String filename) {
    // Returns 0 when the file is missing, unreadable or not a number; callers treat 0 as an
    // unknown frequency.
    long result = 0;
    BufferedReader stdoutReader = null;
    try {
      stdoutReader = new BufferedReader(new FileReader(filename));
      try {
        String line = stdoutReader.readLine();
        result = parseLong(line);
      } finally {
        stdoutReader.close();
      }
    } catch (IOException e) {
    }
    return result;
  }

  private static long parseLong(String value) {
    // Long.parseLong throws NumberFormatException for null too, so an empty file also yields 0.
    long result = 0;
    try {
      result = Long.parseLong(value);
    } catch (NumberFormatException e) {
      Log.e(TAG,"parseLong error.", e);
    }
    return result;
  }

  private ProcStat readProcStat() {
    long userTime = 0;
    long systemTime = 0;
    long idleTime = 0;
    try {
      BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
      try {
        // Only the first line is read: the aggregate over all cores. Split on whitespace,
        // fields[0] is the cpu label and the counters follow.
        String line = reader.readLine();
        // line 字段解释:
        // cpu  user nice system idle iowait irq softirq ...

        String[] fields = line.split("\\s+");
        if (fields.length >= 5) {
          // 应用用户态时间 + 低优先级用户态时间
          userTime = parseLong(fields[1]) + parseLong(fields[2]); // user + nice
          // 系统调用时间
          systemTime = parseLong(fields[3]);
          // 空闲时间
          idleTime  = parseLong(fields[4]);
        }
        if (fields.length >= 8) {
          // 应用用户态时间 + 低优先级用户态时间 + IO等待时间
          userTime += parseLong(fields[5]); // iowait
          // 系统调用时间 + 硬中断时间 + 软中断时间
          systemTime += parseLong(fields[6]) + parseLong(fields[7]); // irq + softirq
        }
      } catch (Exception e) {
        Log.e(TAG,"Problems parsing /proc/stat", e);
        // A missing first line makes split throw and land here, so that sample is skipped.
        return null;
      } finally {
        reader.close();
      }
    } catch (FileNotFoundException e) {
      Log.e(TAG,"Cannot open /proc/stat for reading", e);
      return null;
    } catch (IOException e) {
      Log.e(TAG,"Problems reading /proc/stat", e);
      return null;
    }
    return new ProcStat(userTime, systemTime, idleTime);
  }

  public JSONObject getCpu() throws JSONException {
    JSONObject row = new JSONObject();
    Log.i(TAG, "Sampling CPU utilization");
    try {
      // The getters take the object's lock, so these wait for any sample in progress.
      row.put("cpu_current",getCpuUsageCurrent());
      row.put("cpu_average",getCpuUsageAverage());
    } catch (JSONException e) {
      Log.e(TAG,"Failed on cpuMonitor");
      row.put("cpu_current", null);
      row.put("cpu_average", null);
    }

     // Get Memory info;
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    mActivityManager.getMemoryInfo(mi);
    float total = mi.totalMem;
    float used = mi.totalMem - mi.availMem;
    // Percent of physical memory in use: 4 GB total with 1 GB available gives 75.
    float current = used / total * 100;

    row.put("mem_current", current);

    return row;
  }

  private int doubleToPercent(double d) {
    // Rounds half up for non-negative input: 0.456 becomes 45.6 + 0.5, truncated to 46.
    return (int) ((d * 100) + 0.5);
  }
}
