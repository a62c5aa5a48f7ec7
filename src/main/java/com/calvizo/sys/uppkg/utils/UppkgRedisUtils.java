/*
 * Keeps two Redis-backed stores keyed by uncode: job records as fields of one shared hash, and
 * blacklist entries as separate keys formed from a common prefix plus uncode. Blacklist reads
 * recover every entry by scanning that prefix, and entry lifetimes come from getMaxDate.
 */
package com.calvizo.sys.uppkg.utils;

import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.sys.uppkg.model.BlackStorage;
import com.calvizo.sys.uppkg.model.UppkgJobStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UppkgRedisUtils {

    @Autowired
    private RedisUtils redis;

    /**
     * 传入uncode，value
     * 将元组放进hash中
     * @param uncode
     * @param value
     */
    public void uppkgHashSet(String uncode,UppkgJobStorage value){
        redis.hashSet(RedisKeyItems.UPPKGJOB.getKey(),uncode,value);
    }

    /**
     * 传入uncode
     * 通过uncode获得hash中的value
     * @param uncode
     * @return
     */
    public UppkgJobStorage uppkgHashGet(String uncode){
        return (UppkgJobStorage) redis.hashGet(RedisKeyItems.UPPKGJOB.getKey(),uncode);
    }

    /**
     * 获得redis hash类型数据全部内容
     * @return
     */
    public Map<String,Object> uppkgHashGetMap(){
        return redis.hashGet(RedisKeyItems.UPPKGJOB.getKey());
    }

    /**
     * 实现删除所有功能
     */
    public void deleteAll() {
        // Fields are read once and then deleted one at a time, so a field added after this read
        // survives.
        Map<String, Object> map = redis.hashGet(RedisKeyItems.UPPKGJOB.getKey());
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            redis.hashDelete(RedisKeyItems.UPPKGJOB.getKey(), (Object) key);
        }
    }

    /**
     * 传入uncode
     * 通过uncode删除hash中的对象
     * @param uncode
     */
    public void uppkgHashDel(String uncode){
        redis.hashDelete(RedisKeyItems.UPPKGJOB.getKey(),uncode);
    }

    /**
     * 传入uncode，value
     * 将元组放入，并且设定好过期时间
     * @param uncode
     * @param blackStorage
     */
    public void blackListSet(String uncode, BlackStorage blackStorage){
        // Both inputs are zero, so getMaxDate returns 0*2=0, which is not above 0, and 0 is the
        // expiry passed on.
        Integer updateTime = 0;
        Integer timeout = 0;
        //缓存时间取更新时间的两倍与默认时间中的较大者
        long maxDate = getMaxDate(updateTime, timeout);
        redis.set(RedisKeyItems.UPPKGCODE.getKey()+uncode,blackStorage,maxDate);
    }

    /**
     * 获得黑名单全部内容
     * @return
     */
    public Map<String,Object> blackListGetMap(){
        //扫描所有黑名单键
        Set<String> keys = redis.getScan(RedisKeyItems.UPPKGCODE.getKey()+"*");
        //keys是keyitem.UPPKGCODE.getKey()+(uncode)
        Map<String,Object> map= new HashMap<>();
        // Each key matches the prefix pattern and is read back with a cast, so a non-BlackStorage
        // value there fails here.
        for(String key : keys){
            BlackStorage blackStorage = (BlackStorage)redis.get(key);
            //截取第一个冒号之后的部分作为map的键
            String mapKey = key.substring(key.indexOf(":")+1);
            map.put(mapKey,blackStorage);
        }

        return map;

    }

    //从黑名单中删除uncode
    public void blackListDel(String uncode){
        redis.delete(RedisKeyItems.UPPKGCODE.getKey()+uncode);
    }

    /**
     *判定是否在黑名单里
     * @param uncode
     * @return
     */
    public boolean blackListIsExist(String uncode){
        boolean hasKey = redis.hasKey(RedisKeyItems.UPPKGCODE.getKey()+uncode);
        return hasKey;
    }

    //返回更新时间的两倍与默认时间中的较大者
    public long getMaxDate(long upDate,long DefDate){
        // For (30, 50) 60 beats 50 and is returned; for (20, 50) or a tie the default wins; very
        // large inputs overflow when doubled.
        long longUpDate = upDate*2;
        if(longUpDate > DefDate){
            return longUpDate;
        }
        return DefDate;
    }
}
