/*
 * Foreground service that keeps the process alive behind an ongoing, low-importance notification;
 * other code switches it on and off through the companion's start and stop.
 */
package com.jalrerio.holdem.nativevoice

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

// 牌桌保活前台服务:应用在后台时挂一条常驻通知,让进程和牌桌不被系统回收。
class TableKeepAliveService : Service() {
  companion object {
    private const val CHANNEL = "table_keep_alive"
    private const val NOTIFY_ID = 4726

    /**
     * Because it is started as a foreground service, onStartCommand must reach startForeground
     * promptly or Android raises an error.
     */
    fun start(ctx: Context) {
      ContextCompat.startForegroundService(ctx, Intent(ctx, TableKeepAliveService::class.java))
    }

    fun stop(ctx: Context) {
      ctx.stopService(Intent(ctx, TableKeepAliveService::class.java))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Runs on every start and recreates the channel under the same id each time. It reads nothing
   * from the intent, so a sticky restart with a null intent works as well.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    NotificationManagerCompat.from(this).createNotificationChannel(
      NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("牌桌保活").build())
    val notification = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_keep_alive)
      .setContentTitle("牌桌保持中")
      .setContentText("游戏在后台继续运行")
      .setOngoing(true)
      .build()
    // For Android 10 and later to accept it, the data-sync type given here must be one the service
    // declares.
    ServiceCompat.startForeground(this, NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    return START_STICKY
  }
}
