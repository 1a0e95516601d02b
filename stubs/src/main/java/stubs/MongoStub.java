// 替身(stand-in): 代替 MongoDB 服务器 (dbName=sms, hl_dbName=sms_hl 等任意库), mongo-java-server 内存后端, 只绑 127.0.0.1
// 用法: MongoStub [端口, 默认 27017], 一直运行到被杀
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStub {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		// Data lives only in memory and is lost on exit, unlike a MongoDB server.
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		System.out.println("MongoStub listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
