package com.pv.twonkyremote;

import com.pv.utils.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps time-named folders under CACHE_PATH. Their total is capped at MAX_CACHE_SIZE, which is 20
 * MiB (20,971,520 bytes).
 */
public class CacheFileAccessor {
	private static final String TAG = "CacheFileAccessor";
	private static final int MAX_CACHE_SIZE = 20 * 1024 * 1024;		// 20MB
	private static final String CACHE_PATH = Global.DEFAULT_CACHE_FOLDER + "dlcache" + File.separator;
	private String mPath;
	
	/**
	 * ctor. Allowed for static method. If you use this ctor, you can't use "non-static methods" on this class.
	 */
	public CacheFileAccessor() {
		mPath = null;
	}

	/**
	 * ctor.
	 * @param requestSize reservation cache area size in bytes. If usable area smaller than the requestSize,
	 *        it create new cache area automatically.
	 */
	public CacheFileAccessor(long requestSize)
	{
		mPath = createNewCacheSpace(requestSize); 
		if(mPath == null)
		{
			Log.e(TAG, "cache space creation error.");
		}
	}

	/**
	 * returns exist cache folder.
	 * @return cache folder absolute path. If there is no cache space got from the constructor,
	 *         it returns null.
	 */
	public String getCacheDirectoryPath()
	{
		return mPath;
	}
	
	/**
	 * get usable cache size in bytes.
	 * @return usable cache size.
	 */
	public long getUsableSize()
	{
		final long usesize = getCurrentUsingSize();
		// Clamped at 0. For example, 5 MiB in use leaves 15 MiB usable.
		return usesize > MAX_CACHE_SIZE ? 0 : MAX_CACHE_SIZE - usesize;
	}

	/**
	 * allocate and returns new cache space.
	 * Method will free old data if usable size is smaller than requestsize.
	 * @param requestSize needs size in bytes. this method will free(delete) old data if usable space
	 *        is smaller than requestSize.
	 * @return created cache folder absolute path.
	 *         but, if requestSize is larger than MAX_CACHE_SIZE or cache space creation error,
	 *         it returns null.
	 */
	public String createNewCacheSpace(long requestSize)
	{
		long ret = prepareCacheSpace(requestSize);
		// Free space can never exceed MAX_CACHE_SIZE, so a request larger than that always yields
		// null.
		if(ret < requestSize)
		{
			mPath = null;
		}
		else
		{
			String name = createPathName();
			// */では指定できないので ／を使っています　動的にファイルパスを
			mPath = CACHE_PATH + name + File.separator;
			File tmp = new File(mPath);
			if(tmp == null)
			{
				// 作成エラー
				mPath = null;
			}
			else
			{
				tmp.mkdir();
			}
		}
		
		return mPath;
	}

	/**
	 * clear all cache area.
	 * clearance is performed at the following timing.
	 * - method call
	 */
	public void clearCache()
	{
		File dir = getCacheRoot();
		if(dir != null) delete(dir);
	}

	/**
	 * clear all cache area.(static method)
	 * clearance is performed at the following timing.
	 * - method call
	 */
	public static void clearCacheStatic()
	{
		Log.d(TAG, "clearCacheStatic.");
		// mPath stays null here. clearCache only needs the cache root, not a per-instance folder.
		CacheFileAccessor tmp = new CacheFileAccessor();
		tmp.clearCache();
	}
	
	/**
	 * get current using size.
	 * @return using size in bytes. If there isn't created cache folder, size is 0.
	 */
	private long getCurrentUsingSize()
	{
		long ret = 0;

		File dir = getCacheRoot();
		if(dir == null) {
			// 作成エラー MAX_CACHE_SIZEを返して作成させない。
			ret = MAX_CACHE_SIZE;
		} else {
			ret = getSize(dir);
			Log.d(TAG, "current using size = " + ret);
		}

		return ret;
	}

	/**
	 * create cache space name. it makes dir name with current time.
	 * @ return created cache space name.
	 */
	private String createPathName()
	{
		String ret = null;
		
		// 簡単に保存できるようにファイル名を作る
		// ファイル名は「yyyyMMddHHmmssSSS」
        long currenttime = System.currentTimeMillis();
        // %tk gives the hour without zero padding, so names are not all the same length.
        ret = String.format("%tY%tm%td%tk%tM%tS%tL", currenttime, currenttime, currenttime, currenttime, currenttime, currenttime, currenttime);
		Log.d(TAG, "create path = " + ret);

		return ret;
	}
	
	/**
	 * cache space allocation.
	 * @param requestSize cache allocation required size in bytes.
	 *   if usable size is smaller than requestSize, old cache folders are deleted first.
	 * @return usable size in bytes. this method returns useable size.
	 */
	private long prepareCacheSpace(long requestSize)
	{
		long ret = 0;

		long freesize = getUsableSize();
		if(freesize < requestSize)
		{
			final File dir = getCacheRoot();
			if(dir != null)
			{
				// 単ファイルになることは今の所ない前提なのでファイルかどうかの判別はなし。
				// 実行すればアプリ起動後に内部操作することはないので、本メソッドでは問題なし
				long delsize = requestSize - freesize;
				// Entries are deleted oldest first, by last-modified time.
				String[] flist = dir.list();
				Arrays.sort(flist, new Comparator<String>() {
					public int compare(String a, String b) {
						long ma = new File(dir, a).lastModified();
						long mb = new File(dir, b).lastModified();
						return ma < mb ? -1 : (ma > mb ? 1 : 0);
					}
				});
				for(int i = 0; i < flist.length; i++)
				{
					Log.d(TAG, "list[" + i + "] = " + flist[i]);

					File work = new File(dir.getPath(), flist[i]);
					// The size is read before delete, because it cannot be measured afterwards.
					long dirsize = getSize(work);

					delete(work);

					freesize += dirsize;
					// Example: a 6 MiB request with 2 MiB free leaves 4 MiB short. Deleting 3 MiB
					// leaves 1 MiB short, and a 1.5 MiB entry then stops the loop with 6.5 MiB
					// free.
					if(dirsize >= delsize) break;
					
					delsize -= dirsize; 
				}
				
				// May still be below requestSize if every entry was deleted. The caller then
				// treats the request as failed.
				ret = freesize;
			}
		}
		else
		{
			ret = freesize;
		}
		
		return ret;
	}
	
	/**
	 * calculate file/folder size.
	 * @param target calculation folder or file.
	 * @reuturn file/folder total size in bytes.
	 *   if target is folder, sub-folder/file will calc. (recursive)
	 */
	private long getSize(File target)
	{
		long ret = 0;
		if(target.isDirectory() == true)
		{
			String[] flist = target.list();
			for(int i = 0; i < flist.length; i++)
			{
				File work = new File(target.getPath(), flist[i]);
				ret += getSize(work);
			}
		}
		else
		{
			ret = target.length();
		}
		
		return ret;
	}

	/**
	 * file/folder delete (recursive).
	 * @param target deletion target. if data is folder, sub-folder/file will delete. (recursive).
	 */
	private void delete(File target)
	{
		if(target.isDirectory() == true)
		{
			// 削除側も再帰的に削除
			String[] flist = target.list();
			for(int i = 0; i < flist.length; i++)
			{
				File work = new File(target.getPath(), flist[i]);
				delete(work);
			}
			
			// ディレクトリ自身も削除
			target.delete();
		}
		else
		{
			target.delete();
		}
	}
	
	private File getCacheRoot()
	{
		File dir = new File(CACHE_PATH);
		if(dir == null)
		{
			Log.e(TAG, "cache directory open error.");
			dir = null;
		}
		else if(dir.exists() == false)
		{
			dir.mkdir();		// 初回起動で フォルダがなければ作成
		}
		return dir;
	}
}
